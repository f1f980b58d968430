/*
 * Checks navigation from the internal pages and the sidebar and bottom bar toggles. lastLoadedUrl
 * reads what the active WebView was last asked to load. The first test seeds one history visit
 * before the browser starts, so that it appears as a recent site. It then uses the blank page's
 * own search field. The second test hides and shows the sidebar and bottom bar and triggers a
 * reload from the developer page. Both tests run inside startBrowser().use, so the browser is
 * closed when each test ends.
 */
package com.zalrelia.browser.browser.pages

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.startBrowser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserInternalPagesTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun lastLoadedUrl() = shadowOf(BrowserManager.activeWebView()).lastLoadedUrl

    @Test
    fun blankPageSearchAndRecentSitesNavigate() {
        // One visit in the history store, as BrowserHistoryManager writes it.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("pbx_browser_history", Context.MODE_PRIVATE).edit()
            .putString("history", """[{"title":"Example Org","url":"https://example.org/","time":"2026-01-01 10:00:00","enabled":true}]""")
            .commit()

        rule.startBrowser().use {
            // Clicking the recent site by its title loads its stored URL unchanged.
            rule.onNodeWithText("Example Org").performClick()
            rule.waitForIdle()
            assertEquals("https://example.org/", lastLoadedUrl())

            BrowserRouter.navigate(BrowserManager.getActiveTabId()!!, "about:blank")
            // After the explicit about:blank navigation, the blank page's field is the only node
            // with a set-text action.
            rule.onNode(hasSetTextAction()).performTextInput("example.com")
            rule.onNodeWithText("Go").performClick()
            rule.waitForIdle()
            assertEquals("https://example.com", lastLoadedUrl())
        }
    }

    @Test
    fun sidebarAndBottomBarOpenPagesAndHide(): Unit = rule.startBrowser().use {
        val tab = BrowserManager.getActiveTab()!!

        rule.onNodeWithContentDescription("What's New").performClick()
        rule.onNodeWithText("What's included").assertExists()
        // "☰" toggles the sidebar between collapsed and expanded, and the version text appears
        // only when it is expanded.
        rule.onNodeWithText("☰").performClick()
        rule.onNodeWithText("Version 1.0.0").assertExists()
        // The expanded sidebar keeps room for an item's badge beside its title.
        rule.onNodeWithText("NEW", useUnmergedTree = true).assertIsDisplayed()

        rule.onNodeWithContentDescription("Hide sidebar").performClick()
        rule.onNodeWithContentDescription("What's New").assertDoesNotExist()
        rule.onNodeWithContentDescription("Show sidebar").performClick()
        // The sidebar was left expanded before it was hidden. Showing it keeps that state, so this
        // click collapses it and the version text goes away.
        rule.onNodeWithText("☰").performClick()
        rule.onNodeWithText("Version 1.0.0").assertDoesNotExist()

        rule.onNodeWithContentDescription("Hide bottom bar").performClick()
        // The robot icon sits in the bottom bar, so its absence shows that the bar is hidden.
        rule.onNodeWithText("🤖").assertDoesNotExist()

        BrowserRouter.navigate(tab.id, "pbx://developer")
        rule.onNodeWithText("Reload WebView").performScrollTo().performClick()
        rule.waitForIdle()
        // The developer page's button reloads the tab's current WebView once.
        assertEquals(1, shadowOf(tab.session.runtime.currentWebView()).reloadInvocations)

        rule.onNodeWithContentDescription("Show bottom bar").performClick()
        rule.onNodeWithText("🤖").assertExists()
    }
}
