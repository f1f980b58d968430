package com.zalrelia.browser.browser.navigation

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zalrelia.browser.browser.BrowserManager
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
        assertEquals(40, tab.loading.progress)
        tab.session.runtime.chromeClient.onReceivedTitle(webView, "Example Domain")
        tab.session.runtime.webViewClient.onPageFinished(webView, "https://example.com/")
        assertEquals("Example Domain", tab.title)
        assertFalse(tab.loading.isLoading)
        assertEquals("https://example.com/", tab.toolbar.addressBarState.text)

        rule.onNodeWithContentDescription("Action").performClick()
        rule.waitForIdle()
        assertEquals(1, page.reloadInvocations)

        typeAndGo("pbx browser")
        assertEquals("https://www.google.com/search?q=pbx+browser", page.lastLoadedUrl)

        page.pushEntryToHistory(page.lastLoadedUrl)
        tab.session.runtime.webViewClient.doUpdateVisitedHistory(webView, page.lastLoadedUrl, false)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()
        assertEquals(1, page.goBackInvocations)
    }
}
