/*
 * Immutable browser-view snapshot of address, title, load progress and back/forward flags,
 * defaulting to empty, zero or false.
 */
package com.zalrelia.browser.ui.components.webview

data class BrowserViewState(
    val url: String = "",
    val title: String = "",
    val progress: Int = 0,
    val isLoading: Boolean = false,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
)
