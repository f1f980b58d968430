/*
 * Runs the browser's update flow against a local StubServer. The RuleChain starts the server,
 * registers an update at 1.2.0 with minimum 1.1.0, and points the pbx.updates.url property at it,
 * all before the compose rule launches MainActivity, which runs the check. One test follows the
 * offered update through download and install. The other hands BrowserManager a plain-http
 * download url. The after step resets the update manager's state and clears the property, so
 * neither carries into the next test.
 */
package com.zalrelia.browser.browser.update

import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalrelia.browser.MainActivity
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.stubs.StubServer
import com.zalrelia.browser.stubs.UpdateStub
import com.zalrelia.browser.stubs.registerUpdates
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class BrowserUpdateTest {
    /**
     * A 40,000-byte payload with a repeating pattern, compared byte for byte with the file the
     * download writes.
     */
    private val apk = ByteArray(40_000) { (it % 251).toByte() }
    private val stub = StubServer()
    private lateinit var update: UpdateStub

    // The update server must be up and named before MainActivity starts the check.
    private val servers = object : ExternalResource() {
        override fun before() {
            stub.start()
            update = registerUpdates(stub, latestVersion = "1.2.0", minimumVersion = "1.1.0", apk = apk, releaseNotes = listOf("Faster tabs"))
            update.trustInThisJvm()
            System.setProperty("pbx.updates.url", stub.baseUrl + UpdateStub.CHECK_PATH)
            // The same WebView package and version that WebViewVersionManagerTest finds SUPPORTED.
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.82" })
        }

        override fun after() {
            BrowserManager.getBrowserUpdateManager().resetState()
            System.clearProperty("pbx.updates.url")
            update.stop()
            stub.stop()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    /**
     * A getter, because cacheDir needs compose.activity, which exists only once the rule has
     * launched it.
     */
    private val apkFile get() = File(compose.activity.cacheDir, "browser_update/pbx-browser-update.apk")

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun requiredUpdateDownloadsTheServedApkAndInstallsItThroughTheFileProvider() {
        waitForText("Update Required")
        compose.onNodeWithText("Latest version: 1.2.0").assertExists()
        compose.onNodeWithText("• Faster tabs").assertExists()

        compose.onNodeWithText("Update").performClick()
        waitForText("Install")
        assertArrayEquals(apk, apkFile.readBytes())

        compose.onNodeWithText("Install").performClick()
        // Under Robolectric the started intent is only recorded; its data is the FileProvider
        // content uri for the cached apk, not a file path.
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals("android.intent.action.INSTALL_PACKAGE", intent.action)
        assertEquals("content://com.zalrelia.browser.fileprovider/browser_update/pbx-browser-update.apk", intent.data.toString())
    }

    @Test
    fun nonHttpsDownloadUrlIsRefused() {
        waitForText("Update Required")
        // Only the scheme is changed, so the refusal comes from the HTTPS rule, and no apk file is
        // left behind.
        BrowserManager.startBrowserUpdateDownload(update.downloadUrl.replace("https://", "http://"))
        compose.waitUntil(15_000) { BrowserManager.getBrowserUpdateState().value is BrowserUpdateState.Error }
        assertEquals(BrowserUpdateState.Error("Browser update download URL must use HTTPS."), BrowserManager.getBrowserUpdateState().value)
        assertFalse(apkFile.exists())
    }
}
