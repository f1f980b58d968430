/*
 * Draws an item's icon centred in a fixed-size box, sized and tinted by the sidebar defaults and
 * colors, with the title as its accessibility description.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun BrowserSidebarItemIcon(
    item: BrowserSidebarItem
) {
    // A null icon emits nothing, not even the box, so no space is reserved.
    val icon = item.icon ?: return

    Box(
        modifier = Modifier.size(BrowserSidebarDefaults.iconContainerSize),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = item.title,
            modifier = Modifier.size(BrowserSidebarDefaults.iconSize),
            tint = BrowserSidebarColors.iconColor(item)
        )
    }
}
