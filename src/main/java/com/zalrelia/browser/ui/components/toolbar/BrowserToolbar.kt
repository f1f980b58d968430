/*
 * Renders the browser toolbar in a full-width surface, choosing its layout from the mode held in
 * the state and handing the callbacks down to that layout.
 */
package com.zalrelia.browser.ui.components.toolbar

import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.ui.components.addressbar.AddressBarEvent

@Composable
fun BrowserToolbar(
    state: BrowserToolbarState,
    onToolbarEvent: (BrowserToolbarEvent) -> Unit,
    onAddressBarEvent: (AddressBarEvent) -> Unit,
    modifier: Modifier = Modifier
) {

    // Runs on each recomposition, so the mode is logged whenever the toolbar redraws, not only
    // when it changes.
    Log.d("PBX", "Toolbar Mode = ${state.mode}")
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,

        tonalElevation = 2.dp
    ) {

        when (state.mode) {
            ToolbarMode.NORMAL -> {
                NormalToolbar(
                    state = state,
                    onToolbarEvent = onToolbarEvent,
                    onAddressBarEvent = onAddressBarEvent
                )
            }

            ToolbarMode.EDITING -> {
                // Only the address bar callback is passed here, so no toolbar event can be raised
                // while editing.
                EditingToolbar(
                    state = state,
                    onAddressBarEvent = onAddressBarEvent
                )
            }
        }
    }
}
