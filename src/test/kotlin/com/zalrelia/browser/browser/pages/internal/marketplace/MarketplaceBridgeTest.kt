package com.zalrelia.browser.browser.pages.internal.marketplace

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zalrelia.browser.MainActivity
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manager.forgetAutomationManager
import com.zalrelia.browser.automation.manager.pbxEntries
import com.zalrelia.browser.automation.manager.writePbx
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.stubs.AccountStubs
import com.zalrelia.browser.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MarketplaceBridgeTest {
    private val marketplaceUrl = "https://127.0.0.1/pbx-marketplace.html"
    private val server = StubServer()

    private val settings = object : ExternalResource() {
        override fun before() {
            System.setProperty("pbx.marketplace.url", marketplaceUrl)
            // The account stand-in signs the device's account in at start.
            AccountStubs(listOf(AccountStubs.Account("acc-1", "Ana", "ana@example.com", "+100200300", "secret-1"))).register(server)
            server.start()
            System.setProperty("pbx.accounts.url", server.baseUrl)
            System.setProperty("pbx.devices.url", server.baseUrl)
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.82" })
        }

        override fun after() {
            listOf("pbx.marketplace.url", "pbx.accounts.url", "pbx.devices.url").forEach(System::clearProperty)
            server.stop()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(settings).around(compose)

    @Test
    fun marketplacePageBridgeListsAnInstalledScriptAndTheSignedInAccount() {
        runBlocking {
            // The manager is reset and initialized before the import, so the import lands in a
            // fresh manager for this activity.
            forgetAutomationManager()
            AutomationManager.initialize(compose.activity)
            val pbx = writePbx(File(compose.activity.cacheDir, "market_demo.pbx"), pbxEntries("market_demo"))
            assertTrue(AutomationManager.importPackage(pbx).success)
        }
        try {
            compose.runOnUiThread { BrowserManager.openNewTab("pbx://marketplace") }
            val webView = { BrowserManager.getActiveTab()?.session?.runtime?.currentWebView() }
            // The tab's WebView is polled for on the main thread, which runs only as the test idles it.
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                webView()?.let { shadowOf(it).lastLoadedUrl } == marketplaceUrl
            }

            // The page asks its PBXMarketplace bridge for the installed scripts.
            val bridge = shadowOf(webView()!!).getJavascriptInterface("PBXMarketplace") as MarketplaceBridge
            // The bridge answers with a JSON string that holds a success flag and an array of
            // scripts with their scriptId.
            val answer = JSONObject(bridge.getInstalledScripts())
            assertTrue(answer.getBoolean("success"))
            val scripts = answer.getJSONArray("scripts")
            val ids = (0 until scripts.length()).map { scripts.getJSONObject(it).getString("scriptId") }
            assertEquals(listOf("market_demo"), ids)

            // The sign-in at start is asynchronous, so the test waits for an authenticated session
            // before checking loggedIn.
            compose.waitUntil(15_000) { BrowserManager.getAccountSessionState()?.authenticated == true }
            assertTrue(JSONObject(bridge.getAccountState()).getBoolean("loggedIn"))

            // The page's PBXBrowser bridge hands the device session to the marketplace page only.
            val device = shadowOf(webView()!!).getJavascriptInterface("PBXBrowser")
            // The method is called by reflection because the interface object's type is not named
            // here. It is re-invoked on each call, so every result reflects the tab's current
            // page.
            val getDeviceSession = { JSONObject(device.javaClass.getMethod("getDeviceSession").apply { isAccessible = true }.invoke(device) as String) }
            assertEquals(BrowserManager.getDeviceIdentity()!!.deviceId, getDeviceSession().getString("deviceId"))
            val tab = BrowserManager.getActiveTab()!!
            // Starting a load of another host changes the tab's current page. From then on the
            // device session answers with success false and without a deviceId.
            compose.runOnUiThread { tab.session.runtime.webViewClient.onPageStarted(webView()!!, "https://tracker.example/", null) }
            assertFalse(getDeviceSession().getBoolean("success"))
            assertFalse(getDeviceSession().has("deviceId"))
        } finally {
            // Runs even when an assertion fails, so the installed package does not remain.
            runBlocking { AutomationManager.uninstall("market_demo") }
        }
    }
}
