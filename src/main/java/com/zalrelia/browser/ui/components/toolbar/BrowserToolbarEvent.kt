/*
 * Closed set of toolbar actions, so a when over it needs no else branch.
 */
package com.zalrelia.browser.ui.components.toolbar

sealed interface BrowserToolbarEvent {
    data object Action : BrowserToolbarEvent
    data object Back : BrowserToolbarEvent
    data object Forward : BrowserToolbarEvent
    data object Menu : BrowserToolbarEvent
}
