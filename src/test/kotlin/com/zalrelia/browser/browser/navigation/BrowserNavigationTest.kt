/*
 * Exercises the address bar, the page callbacks and the toolbar buttons on one tab. typeAndGo
 * focuses the search field, replaces its text and presses Go. Because the test WebView does not
 * load anything, the test calls the tab's WebViewClient and WebChromeClient directly to play a
 * page load. It then checks that tab state and the address bar follow those calls. It also checks
 * that event listeners survive one listener removing itself during dispatch.
 */
package com.zalrelia.browser.browser.navigation

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.events.BrowserEvent
import com.zalrelia.browser.browser.events.BrowserEventDispatcher
import com.zalrelia.browser.browser.events.BrowserEventListener
import com.zalrelia.browser.browser.events.BrowserEventType
import com.zalrelia.browser.startBrowser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserNavigationTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun typeAndGo(text: String) {
        rule.onNodeWithContentDescription("Search").performClick()
        // Clicking "Search" must focus an editable field. Matching on focus selects that field
        // even if other text fields exist.
        rule.onNode(hasSetTextAction() and isFocused()).performTextReplacement(text)
        rule.onNodeWithContentDescription("Go").performClick()
        rule.waitForIdle()
    }

    @Test
    fun addressBarLoadsHostsAndSearchesAndPageEventsReachTheToolbar(): Unit = rule.startBrowser().use {
        val tab = BrowserManager.getActiveTab()!!
        val webView = tab.session.runtime.currentWebView()!!
        val page = shadowOf(webView)

        typeAndGo("example.com")
        assertEquals("https://example.com", page.lastLoadedUrl)

        // The test plays the page: history entry, started, progress, title, finished.
        page.pushEntryToHistory("https://example.com/")
        tab.session.runtime.webViewClient.onPageStarted(webView, "https://example.com/", null)
        tab.session.runtime.chromeClient.onProgressChanged(webView, 40)
        // A progress of 40 passed to onProgressChanged shows up unchanged as the tab's loading
        // progress.
        assertEquals(40, tab.loading.progress)
        tab.session.runtime.chromeClient.onReceivedTitle(webView, "Example Domain")
        tab.session.runtime.webViewClient.onPageFinished(webView, "https://example.com/")
        assertEquals("Example Domain", tab.title)
        assertFalse(tab.loading.isLoading)
        // The address bar shows the URL from onPageFinished, trailing slash included, not the text
        // that was typed.
        assertEquals("https://example.com/", tab.toolbar.addressBarState.text)

        // A listener that removes itself on an event, as a navigate that waits for its page
        // does, leaves the listeners after it their turn.
        val seen = mutableListOf<BrowserEventType>()
        val once = object : BrowserEventListener {
            override fun onBrowserEvent(event: BrowserEvent) = BrowserEventDispatcher.removeListener(this)
        }
        val watcher = object : BrowserEventListener {
            override fun onBrowserEvent(event: BrowserEvent) { seen += event.type }
        }
        BrowserEventDispatcher.addListener(once)
        BrowserEventDispatcher.addListener(watcher)
        // Only PAGE_FINISHED is fired while both listeners are registered. once removes itself
        // during this dispatch, and watcher must still see the event exactly once.
        tab.session.runtime.webViewClient.onPageFinished(webView, "https://example.com/")
        BrowserEventDispatcher.removeListener(watcher)
        assertEquals(listOf(BrowserEventType.PAGE_FINISHED), seen)

        // With no page loading, the "Action" button reloads, and the shadow's reload count goes
        // from 0 to 1.
        rule.onNodeWithContentDescription("Action").performClick()
        rule.waitForIdle()
        assertEquals(1, page.reloadInvocations)

        typeAndGo("pbx browser")
        // Text that is not a host becomes a search query, with the space encoded as "+".
        assertEquals("https://www.google.com/search?q=pbx+browser", page.lastLoadedUrl)

        page.pushEntryToHistory(page.lastLoadedUrl)
        // A second history entry plus the visited-history callback give the tab a page to go back
        // to; without them the Back click may not reach goBack.
        tab.session.runtime.webViewClient.doUpdateVisitedHistory(webView, page.lastLoadedUrl, false)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()
        assertEquals(1, page.goBackInvocations)
    }
}
