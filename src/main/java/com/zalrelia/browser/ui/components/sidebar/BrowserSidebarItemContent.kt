/*
 * Places one sidebar entry's icon in a vertically centred row and, only while state.expanded is
 * true, adds a spacer and the title after it, so the collapsed sidebar shows the icon alone,
 * centred.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun BrowserSidebarItemContent(
    state: BrowserSidebarState,
    item: BrowserSidebarItem
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = if (state.expanded) {
            Arrangement.Start
        } else {
            Arrangement.Center
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        BrowserSidebarItemIcon(item = item)

        // Collapsed rows omit the title, so an item without an icon then renders an empty row.
        if (state.expanded) {
            Spacer(Modifier.width(BrowserSidebarDefaults.itemIconSpacing))
            BrowserSidebarItemTitle(item = item)
        }
    }
}
