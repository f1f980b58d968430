/*
 * Immutable toolbar state whose defaults give normal mode, no back or forward navigation, not
 * loading, and a default address bar.
 */
package com.zalrelia.browser.ui.components.toolbar

import com.zalrelia.browser.ui.components.addressbar.AddressBarState

data class BrowserToolbarState(
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val isLoading: Boolean = false,
    val mode: ToolbarMode = ToolbarMode.NORMAL,
    val addressBarState: AddressBarState = AddressBarState()
)
