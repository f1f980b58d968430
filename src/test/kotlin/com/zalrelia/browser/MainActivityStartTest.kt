/*
 * Robolectric UI tests that launch MainActivity through the startBrowser helper and check the
 * first screen through the Compose semantics tree and BrowserManager's tab state. One test covers
 * a normal start. The other walks the WebView update flow: the store link, a Continue that fails,
 * then a Continue that passes once the reported version has been raised.
 */
package com.zalrelia.browser

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.browser.BrowserManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    /**
     * An empty compose rule starts no activity itself; startBrowser launches MainActivity, and use
     * closes the returned scenario at the end of each test.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startShowsBrowserWithOneBlankTab(): Unit = rule.startBrowser().use {
        assertEquals(1, BrowserManager.totalTabs())
        assertEquals("about:blank", BrowserManager.getActiveTab()!!.url)
        rule.onNodeWithContentDescription("Menu").assertExists()
        rule.onNodeWithContentDescription("Back").assertExists()
        rule.onNodeWithText("Search Google or enter a URL").assertExists()
        rule.onNodeWithText("🤖").assertExists()
    }

    @Test
    fun oldWebViewShowsUpdateScreenUntilContinueFindsSupportedVersion(): Unit = rule.startBrowser("100.0.4896.127").use {
        rule.onNodeWithText("Update WebView").performClick()
        // nextStartedActivity returns the intent the update button fired on the shadow
        // application, so the store URI can be checked without any store app installed.
        val storePage = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("market://details?id=com.google.android.webview", storePage.dataString)

        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("WebView is still outdated", substring = true).assertExists()

        // Raising the reported version between the two clicks lets the second Continue pass
        // without restarting the activity, and the browser still has a single tab afterwards.
        setWebViewVersion("124.0.6367.82")
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Search Google or enter a URL").assertExists()
        assertEquals(1, BrowserManager.totalTabs())
    }
}
