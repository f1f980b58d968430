package com.zalrelia.browser.browser.state

/**
 * Detailed state for browser loading.
 */
data class BrowserLoadingState(
    val isLoading: Boolean = false,
    val progress: Int = 0
)
