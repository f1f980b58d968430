/*
 * Draws the sidebar's header row, with a bold title and a smaller subtitle on the left when the
 * state is expanded and a toggle button on the right. Clicking the button only sends a Toggle
 * event through onEvent and never changes state itself. The caller must update expanded and pass a
 * new state before the header changes. When the sidebar is collapsed, only the button is shown.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun BrowserSidebarHeader(
    state: BrowserSidebarState,
    onEvent: (BrowserSidebarEvent) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = BrowserSidebarDefaults.headerHorizontalPadding,
                vertical = BrowserSidebarDefaults.headerVerticalPadding
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (state.expanded) {
            // weight(1f) gives the text column all the width the button leaves, which keeps the
            // button at the trailing edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "PBX Browser",
                    style = MaterialTheme.typography.titleLarge,
                    color = BrowserSidebarColors.title,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = "Version 1.0.0",
                    style = MaterialTheme.typography.bodySmall,
                    color = BrowserSidebarColors.subtitle
                )
            }
        }

        // When collapsed, this button is the row's only child.
        IconButton(
            onClick = { onEvent(BrowserSidebarEvent.Toggle) }
        ) {
            // Toggle glyph does not depend on the sidebar state
            Text(
                text = "☰",
                style = MaterialTheme.typography.titleMedium,
                color = BrowserSidebarColors.headerIcon
            )
        }
    }
}
