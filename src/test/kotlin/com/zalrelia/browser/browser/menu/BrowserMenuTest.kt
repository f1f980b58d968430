/*
 * Drives the browser's overflow menu through Compose semantics and checks that its items act on
 * the active tab. The menu helper opens the menu by its "Menu" description, scrolls to the item
 * with the given text and clicks it, then waits for idle. The same tab object is checked after
 * each step, because the menu changes that tab in place.
 */
package com.zalrelia.browser.browser.menu

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.pages.BrowserPageType
import com.zalrelia.browser.startBrowser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserMenuTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        // performScrollTo lets the test click items that are laid out below the visible part of
        // the menu.
        rule.onNodeWithText(item).performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun menuOpensHistoryAndTogglesDesktopSite(): Unit = rule.startBrowser().use {
        val tab = BrowserManager.getActiveTab()!!

        menu("History")
        assertEquals("pbx://history", tab.url)
        assertEquals(BrowserPageType.HISTORY, tab.internalPage?.type)

        menu("Desktop Site")
        assertTrue(tab.isDesktopSite)
        // The desktop toggle must reach the live WebView's user agent, not only the tab's
        // isDesktopSite flag.
        assertTrue(tab.session.runtime.currentWebView()!!.settings.userAgentString.contains("Windows NT"))
    }
}
