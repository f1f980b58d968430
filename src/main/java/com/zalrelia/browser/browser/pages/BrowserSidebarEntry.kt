/*
 * Describes one sidebar link before selection is known; defaults make an entry enabled and
 * unbadged, with no subtitle or icon.
 */
package com.zalrelia.browser.browser.pages

import androidx.compose.ui.graphics.vector.ImageVector

import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarBadge

data class BrowserSidebarEntry(
    val id: String,
    val route: String,
    val title: String,
    val subtitle: String? = null,
    val icon: ImageVector? = null,
    val badge: BrowserSidebarBadge = BrowserSidebarBadge.NONE,
    val enabled: Boolean = true
)
