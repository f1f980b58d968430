package com.zalrelia.browser.browser.state

/**
 * Detailed state for browser navigation.
 */
data class BrowserNavigationState(
    val currentUrl: String = "",
    val pageTitle: String = "",
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false
)
