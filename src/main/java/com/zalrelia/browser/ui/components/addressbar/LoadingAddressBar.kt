/*
 * Shows the address bar while a page loads, as one clickable row with a small spinner followed by
 * the current text or a fallback label. It holds no state beyond a remembered interaction source
 * and click handler, and the only event it can send is StartEditing.
 */
package com.zalrelia.browser.ui.components.addressbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Read-only bar with a spinner in place of the search icon; a tap sends StartEditing like the idle
 * bar.
 */
@Composable
fun LoadingAddressBar(
    modifier: Modifier = Modifier,
    state: AddressBarState,
    onEvent: (AddressBarEvent) -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on onEvent, the lambda stays the same across recompositions until the caller passes a
    // different onEvent, so clickable is not given a new lambda every time.
    val onClick = remember(onEvent) { { onEvent(AddressBarEvent.StartEditing) } }

    // indication = null turns off the ripple, so a tap gives no visual feedback, but the click is
    // still delivered.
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
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
        Box(
            Modifier
                .weight(1f)
                .padding(start = 8.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // ifBlank also treats whitespace-only text as empty, so text of three spaces shows
            // Loading…. Long text is held to one line and clipped.
            Text(
                text = state.text.ifBlank { "Loading…" },
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1
            )
        }
    }
}
