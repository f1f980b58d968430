/*
 * Shows an item's badge only while the sidebar is expanded and draws nothing when it is collapsed.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.runtime.Composable

@Composable
internal fun BrowserSidebarItemBadge(
    state: BrowserSidebarState,
    item: BrowserSidebarItem
) {
    if (!state.expanded) return

    BrowserSidebarBadgeView(badge = item.badge)
}
