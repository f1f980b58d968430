/*
 * Draws a tappable address bar with a lock icon and one line of text taken from the state. Any tap
 * on the row is reported to the caller as a StartEditing event. The composable keeps no display
 * state of its own.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SecureAddressBar(
  modifier: Modifier = Modifier,
  state: AddressBarState,
  onEvent: (AddressBarEvent) -> Unit,
) {
  // Remembered so the same interaction source survives recomposition; with indication set to null,
  // taps show no ripple.
  val interaction = remember { MutableInteractionSource() }
  // Background and clickable come before padding, so the rounded fill and the tap target both
  // cover the padded area.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .background(
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = RoundedCornerShape(20.dp),
      )
      .clickable(interactionSource = interaction, indication = null) { onEvent(AddressBarEvent.StartEditing) }
      .padding(horizontal = 12.dp, vertical = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The content description is fixed and does not change with the state.
    Icon(imageVector = Icons.Default.Lock, contentDescription = "Secure")
    // A weight of 1f gives the text all the width left after the icon.
    Box(
      modifier = Modifier
        .weight(1f)
        .padding(start = 8.dp),
      contentAlignment = Alignment.CenterStart,
    ) {
      // Falls back to "Secure" when there is no text to show.
      Text(
        text = if (state.text.isBlank()) "Secure" else state.text,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
      )
    }
  }
}
