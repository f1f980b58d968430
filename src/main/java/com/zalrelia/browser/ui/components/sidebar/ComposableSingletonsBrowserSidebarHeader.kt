/*
 * Keeps the sidebar header's menu icon as one stored composable lambda, tinted with the sidebar
 * item icon color.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Sidebar başlığındaki aç/kapa menü ikonu.
 */
object ComposableSingletonsBrowserSidebarHeader {
    /**
     * Internal, so only this module can reach it; contentDescription labels the icon for screen
     * readers.
     */
    internal val toggleSidebarIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "Toggle Sidebar",
            tint = BrowserSidebarColors.itemIcon,
        )
    }
}
