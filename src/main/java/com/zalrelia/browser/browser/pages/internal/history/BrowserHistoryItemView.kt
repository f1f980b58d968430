/*
 * Draws one history record as a column of text lines above a right-aligned button row. The caller
 * supplies what Open and Delete do, so this view keeps no state and never touches the history
 * store itself.
 */
package com.zalrelia.browser.browser.pages.internal.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One history row: title, URL and visit time, then the Open and Delete buttons.
 */
@Composable
fun BrowserHistoryItemView(
    item: BrowserHistoryItem,
    onOpen: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The title uses onSurface, and the URL and time lines below use onSurfaceVariant, so the
        // title reads as the row's heading.
        Text(
            text = item.title,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface
        )

        Text(
            text = item.url,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // A blank time hides the line rather than leaving an empty row.
        if (item.time.isNotBlank()) {
            Text(
                text = item.time,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Arrangement.End pushes both buttons to the right edge, with Open placed before Delete.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // Open follows the record's enabled flag, so a disabled record shows a greyed Open
            // button that does nothing. Delete below has no such check and is always active.
            TextButton(
                onClick = onOpen,
                enabled = item.enabled,
                content = ComposableSingletonsBrowserHistoryItemView.openButtonText
            )

            TextButton(
                onClick = onDelete,
                content = ComposableSingletonsBrowserHistoryItemView.deleteButtonText
            )
        }
    }
}
