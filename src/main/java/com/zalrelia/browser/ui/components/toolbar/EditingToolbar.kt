/*
 * Draws a full-width row for editing the address: a cancel button, the address bar, then a go
 * button. Both buttons and the address bar send their AddressBarEvent values to the one
 * onAddressBarEvent callback, so the caller handles all of them in one place. The address bar
 * reads its state from state.addressBarState.
 */
package com.zalrelia.browser.ui.components.toolbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.ui.components.addressbar.AddressBar
import com.zalrelia.browser.ui.components.addressbar.AddressBarEvent

@Composable
fun EditingToolbar(
    state: BrowserToolbarState,
    onAddressBarEvent: (AddressBarEvent) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The button only reports CancelEditing; leaving editing is up to the caller.
        IconButton(onClick = { onAddressBarEvent(AddressBarEvent.CancelEditing) }) {
            Icon(Icons.Default.Close, contentDescription = "Cancel")
        }

        Spacer(Modifier.width(4.dp))

        // weight(1f) gives the address bar all the width left after the fixed buttons and spacers,
        // so the buttons stay at the row's edges.
        AddressBar(
            modifier = Modifier.weight(1f),
            state = state.addressBarState,
            onEvent = onAddressBarEvent
        )

        Spacer(Modifier.width(4.dp))

        IconButton(onClick = { onAddressBarEvent(AddressBarEvent.Go) }) {
            Icon(Icons.Default.ArrowForward, contentDescription = "Go")
        }
    }
}
