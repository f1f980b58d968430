/*
 * Describes one sidebar entry. Only id, route and title are required, and the rest default to no
 * subtitle, icon or badge, unselected, enabled and unpinned.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.ui.graphics.vector.ImageVector

data class BrowserSidebarItem(
    val id: String,
    val route: String,
    val title: String,
    val subtitle: String? = null,
    val icon: ImageVector? = null,
    val badge: BrowserSidebarBadge = BrowserSidebarBadge.NONE,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val pinned: Boolean = false
)
