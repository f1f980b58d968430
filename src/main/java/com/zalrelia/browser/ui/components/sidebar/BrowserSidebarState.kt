/*
 * Holds sidebar visibility and width mode; defaults give a shown, collapsed sidebar.
 */
package com.zalrelia.browser.ui.components.sidebar

data class BrowserSidebarState(
    val visible: Boolean = true,
    val expanded: Boolean = false
)
