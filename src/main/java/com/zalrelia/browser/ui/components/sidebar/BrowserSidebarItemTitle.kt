/*
 * Shows an item's title in the theme's bodyMedium style, coloured per item by
 * BrowserSidebarColors.textColor.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun BrowserSidebarItemTitle(
    item: BrowserSidebarItem
) {
    Text(
        text = item.title,
        color = BrowserSidebarColors.textColor(item),
        style = MaterialTheme.typography.bodyMedium
    )
}
