package com.zalrelia.browser.browser.state

import com.zalrelia.browser.browser.tab.BrowserTab

/**
 * Determines when the bottom navigation bar should be visible.
 */
object BrowserBottomBarVisibility {

    fun shouldShow(
        tab: BrowserTab,
        automationRunning: Boolean
    ): Boolean {
        // Internal pages always show controls
        if (isInternalPage(tab.url)) return true

        // Automation always shows controls
        if (automationRunning) return true

        // Ordinary web pages with no automation running hide the bar.
        return false
    }

    fun isInternalPage(url: String): Boolean {
        return url == "about:blank" || url.startsWith("pbx://")
    }
}
