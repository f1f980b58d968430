/*
 * Draws the address bar when it is not being edited: a rounded row with a search icon followed by
 * either the current text or a placeholder. Tapping anywhere on the row sends
 * AddressBarEvent.StartEditing through onEvent, and no ripple is shown.
 */
package com.zalrelia.browser.ui.components.addressbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun IdleAddressBar(
    modifier: Modifier = Modifier,
    state: AddressBarState,
    onEvent: (AddressBarEvent) -> Unit
) {
    // Kept across recompositions and paired with indication = null below, so a tap gives no visual
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on onEvent, so clickable keeps the same lambda until a new callback arrives, and never
    // calls a stale one.
    val onClick = remember(onEvent) { { onEvent(AddressBarEvent.StartEditing) } }

    // Padding is applied after background and clickable, so the rounded fill and the tap target
    // both include the padded margin.
    Row(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(20.dp))
            .clickable(
                interactionSource = interactionSource, indication = null, onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Search, contentDescription = "Search")
        Box(
            Modifier
                .weight(1f)
                .padding(start = 8.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Whitespace-only text such as "   " counts as blank and shows the placeholder.
            if (state.text.isBlank()) {
                Text("Search or enter address", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            } else {
                // Long addresses stay on one line and are cut off rather than wrapping.
                Text(state.text, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
            }
        }
    }
}
