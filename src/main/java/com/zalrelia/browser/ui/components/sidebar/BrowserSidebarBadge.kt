/*
 * Badge kinds for a sidebar entry, where NONE draws no badge.
 */
package com.zalrelia.browser.ui.components.sidebar

enum class BrowserSidebarBadge {
    NONE,
    NEW,
    V2,
    V3
}
