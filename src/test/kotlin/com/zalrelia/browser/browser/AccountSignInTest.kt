package com.zalrelia.browser.browser

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.MainActivity
import com.zalrelia.browser.browser.accountsession.AccountAuthenticationController
import com.zalrelia.browser.browser.accountsession.AccountAuthenticationMode
import com.zalrelia.browser.browser.accountsession.AccountSessionApiImpl
import com.zalrelia.browser.browser.accountsession.AccountSessionManager
import com.zalrelia.browser.browser.accountsession.AccountSessionResult
import com.zalrelia.browser.browser.accountsession.DeviceAuthenticationInput
import com.zalrelia.browser.browser.devicesession.DeviceSessionApiImpl
import com.zalrelia.browser.browser.devicesession.DeviceSessionManager
import com.zalrelia.browser.browser.devicesession.PBXAccount
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.stubs.AccountStubs
import com.zalrelia.browser.stubs.StubServer
import com.zalrelia.browser.stubs.WebStorageStubs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp", shadows = [WebStorageStubs::class])
class AccountSignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Its email and password are typed into the form, and its name and email label it in the
     * account list.
     */
    private val ana = AccountStubs.Account("acc-1", "Ana", "ana@example.com", "+100200300", "secret-1")
    /**
     * Nullable, so tearDown stops a server only in tests that started one.
     */
    private var server: StubServer? = null

    /**
     * A negative sessionSeconds issues sessions that have already expired; automaticLogin false
     * leads to account selection instead.
     */
    private fun standIn(automaticLogin: Boolean = true, sessionSeconds: Long = 3600): AccountStubs {
        val stub = StubServer()
        val accounts = AccountStubs(listOf(ana), automaticLogin, sessionSeconds).register(stub)
        server = stub.start()
        System.setProperty("pbx.accounts.url", stub.baseUrl)
        System.setProperty("pbx.devices.url", stub.baseUrl)
        return accounts
    }

    /**
     * Idles the main looper, then sleeps 20 ms so background work can go on, and fails after 10 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Starts the app as a device would, waits for [ready], then opens the profile page as the sidebar does. */
    private fun openProfile(ready: () -> Boolean): ActivityController<MainActivity> {
        // The app is given a WebView package to find before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.82" })
        // setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor(ready)
        // Navigation runs on the UI thread.
        compose.runOnUiThread { BrowserRouter.navigate(BrowserManager.getActiveTab()!!.id, "pbx://profile") }
        return activity
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun tearDown() {
        BrowserManager.shutdown()
        server?.stop()
        System.clearProperty("pbx.accounts.url")
        System.clearProperty("pbx.devices.url")
    }

    @Test
    fun firstStartRegistersDeviceAndSignsInShownOnProfile() {
        val accounts = standIn()
        val activity = openProfile { BrowserManager.getAccountSessionState()?.authenticated == true }

        // The device identity made on first start must have been registered with the stand.
        assertTrue(BrowserManager.getDeviceIdentity()!!.deviceId in accounts.registeredDevices)
        val session = BrowserManager.getAccountSessionState()!!.session!!
        assertEquals("acc-1", session.accountId)
        // The session id appears on the profile page once it has loaded.
        waitForText(session.sessionId)
        compose.onNodeWithText("Ana").assertExists()
        compose.onNodeWithText(BrowserManager.getDeviceIdentity()!!.deviceId).assertExists()

        // Clear PBX Site Data, the page's last control, lists the sites found in storage and clears
        // them; the bottom bar drawn over the page's end is hidden first.
        WebStorageStubs.usage["https://shop.example"] = 2048L
        compose.onNodeWithContentDescription("Hide bottom bar").performClick()
        compose.onNodeWithText("Clear PBX Site Data").performScrollTo().performClick()
        waitForText("shop.example (2048 B)")
        // The same text is also on the page, so the click is limited to the clickable node inside
        // the dialog.
        compose.onNode(hasText("Clear PBX Site Data") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // The clear ends on delayed checks, so the main looper's clock is let run.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()
        }
        // Confirming the dialog emptied the stubbed storage.
        assertTrue(WebStorageStubs.usage.isEmpty())
        activity.pause().stop().destroy()
    }

    @Test
    fun deviceResultDecidesAutomaticLoginSelectionOrManualLogin() {
        // No stand is started here: processDeviceResult chooses the mode from its input.
        val devices = DeviceSessionManager(context, DeviceSessionApiImpl())
        val controller = AccountAuthenticationController(AccountSessionManager(context, AccountSessionApiImpl()), devices)
        val listed = listOf(PBXAccount("acc-1"), PBXAccount("acc-2"))
        fun mode(registered: Boolean, automatic: Boolean, accounts: List<PBXAccount>) =
            controller.processDeviceResult(DeviceAuthenticationInput(registered, null, null, automatic, accounts)).mode

        // Worked: an unregistered device gets manual login and no accounts; registered with
        // automatic allowed and accounts listed gets automatic login with the first account
        // selected; an empty list falls back to manual; automatic not allowed gives account
        // selection.
        assertEquals(AccountAuthenticationMode.MANUAL_LOGIN, mode(registered = false, automatic = true, accounts = listed))
        assertTrue(controller.state.accounts.isEmpty())
        assertEquals(AccountAuthenticationMode.AUTOMATIC_LOGIN, mode(registered = true, automatic = true, accounts = listed))
        assertEquals("acc-1", controller.state.selectedAccount?.accountId)
        assertEquals(AccountAuthenticationMode.MANUAL_LOGIN, mode(registered = true, automatic = true, accounts = emptyList()))
        assertEquals(AccountAuthenticationMode.ACCOUNT_SELECTION, mode(registered = true, automatic = false, accounts = listed))

        // A chosen account does not open automatic login: that needs the device's permission.
        controller.selectAccount(listed[1])
        // Selecting acc-2 by hand does not authorize automatic login, so the call is refused.
        val refused = runBlocking { controller.automaticLogin(devices.ensureIdentity()!!) }
        assertEquals("Automatic login is not authorized", (refused as AccountSessionResult.Failure).message)
    }

    @Test
    fun expiredSessionIsRejected() {
        // Sessions are issued already expired by 60 seconds.
        val accounts = standIn(sessionSeconds = -60)
        val identity = DeviceSessionManager(context, DeviceSessionApiImpl()).ensureIdentity()!!
        // The device is registered by hand, so expiry is the only reason left for a refusal.
        accounts.registeredDevices.add(identity.deviceId)
        val manager = AccountSessionManager(context, AccountSessionApiImpl())

        val result = runBlocking { manager.automaticLogin(identity, "acc-1") }

        assertEquals("Account session has expired", (result as AccountSessionResult.Failure).message)
        assertFalse(manager.state.authenticated)
        // A refused session is not stored for the account.
        assertNull(manager.loadSession("acc-1"))
    }

    @Test
    fun refusedPasswordIsReportedOnTheForm() {
        standIn(automaticLogin = false)
        val activity = openProfile { BrowserManager.getAccountAuthenticationController()?.state?.mode == AccountAuthenticationMode.ACCOUNT_SELECTION }
        waitForText("Sign in to PBX")
        compose.onNodeWithText("Sign in to PBX").performClick()
        // Accounts are listed by name and email, joined with a dot.
        compose.onNodeWithText("Ana · ana@example.com").performClick()

        compose.onNodeWithText("Email or phone").performTextInput(ana.email)
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Confirm Account").performScrollTo().performClick()
        waitForText("Incorrect email, phone or password")
        // A wrong password keeps the form in confirmation mode and leaves the user signed out.
        assertEquals(AccountAuthenticationMode.ACCOUNT_CONFIRMATION, BrowserManager.getAccountAuthenticationState().value.mode)
        assertFalse(BrowserManager.getAccountSessionState()!!.authenticated)

        compose.onNodeWithText("Password").performTextInput(ana.password)
        compose.onNodeWithText("Confirm Account").performScrollTo().performClick()
        // Sign-in finishes in the background, so the state is polled before the session id is
        // looked for on the page.
        waitFor { BrowserManager.getAccountSessionState()!!.authenticated }
        waitForText(BrowserManager.getAccountSessionState()!!.session!!.sessionId)
        activity.pause().stop().destroy()
    }
}
