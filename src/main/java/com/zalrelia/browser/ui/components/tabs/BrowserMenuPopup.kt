/*
 * Shows the browser menu as a dropdown that is always expanded while it is composed, so the caller
 * controls whether it is visible by adding or removing it, and closes it from onDismiss. Items
 * come from BrowserMenuBuilder on every recomposition, and hidden ones are skipped. Each visible
 * item is drawn as a row with its title and an optional version name. A click on an enabled item
 * sends that item's action to BrowserMenuManager and then calls onDismiss, so the action runs
 * before the menu closes.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.menu.BrowserMenuBuilder
import com.zalrelia.browser.browser.menu.BrowserMenuItem
import com.zalrelia.browser.browser.menu.BrowserMenuManager

@Composable
fun BrowserMenuPopup(
    onDismiss: () -> Unit
) {
    // The list is built again on each recomposition, because the result is not remembered.
    val menuItems = BrowserMenuBuilder.build()
    val onDismissRequest = remember(onDismiss) { { onDismiss() } }

    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismissRequest,
        modifier = Modifier
            .padding(vertical = 4.dp)
    ) {
        // Items are filtered before the divider check, so a hidden item's divider is never drawn.
        menuItems.filter { it.visible }.forEach { item ->
            if (item.dividerAbove) {
                HorizontalDivider()
            }

            val onItemClick = remember(item, onDismiss) {
                {
                    // A disabled item neither runs its action nor closes the menu.
                    if (item.enabled) {
                        BrowserMenuManager.onMenuAction(item.action)
                        onDismiss()
                    }
                }
            }

            BrowserMenuPopupItem(
                item = item,
                onClick = onItemClick
            )
        }
    }
}

@Composable
private fun BrowserMenuPopupItem(
    item: BrowserMenuItem,
    onClick: () -> Unit
) {
    val onItemClick = remember(onClick) { { onClick() } }

    DropdownMenuItem(
        text = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.title,
                    color = if (item.enabled) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
                // SpaceBetween pushes this second text to the far end of the row, and it appears
                // only when the item has a version.
                if (item.version != null) {
                    Text(
                        text = item.version.name,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        onClick = onItemClick,
        modifier = Modifier
            .fillMaxWidth(),
        enabled = item.enabled
    )
}
