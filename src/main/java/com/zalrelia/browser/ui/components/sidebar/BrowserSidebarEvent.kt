/*
 * Two sidebar events as singleton data objects, so a when over this sealed interface needs no else
 * branch.
 */
package com.zalrelia.browser.ui.components.sidebar

sealed interface BrowserSidebarEvent {

    //======================
    // TOGGLE
    //======================

    data object Toggle
        : BrowserSidebarEvent

    //======================
    // HIDE / SHOW
    //======================

    data object ToggleVisibility
        : BrowserSidebarEvent
}
