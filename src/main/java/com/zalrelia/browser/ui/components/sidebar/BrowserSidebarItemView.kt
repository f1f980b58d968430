/*
 * Builds the tappable row for one sidebar entry, with a full-width shaped background, the
 * icon-and-title content and then the badge, passing the same state down so both children follow
 * the expanded flag.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun BrowserSidebarItemView(
    state: BrowserSidebarState,
    item: BrowserSidebarItem,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = BrowserSidebarColors.background(item),
                shape = BrowserSidebarDefaults.itemShape
            )
            .clickable(
                enabled = item.enabled,
                onClick = onClick
            )
            .padding(BrowserSidebarDefaults.itemPadding),
        horizontalArrangement = if (state.expanded) {
            Arrangement.SpaceBetween
        } else {
            Arrangement.Center
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        BrowserSidebarItemContent(
            state = state,
            item = item
        )

        BrowserSidebarItemBadge(
            state = state,
            item = item
        )
    }
}
