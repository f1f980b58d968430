/*
 * Draws one full-width toolbar row with Back, Forward and a reload/stop button, followed by the
 * address bar. Button taps become BrowserToolbarEvent values sent through onToolbarEvent. Address
 * bar events go straight to onAddressBarEvent, untouched here. Everything shown comes from
 * BrowserToolbarState: the back and forward flags, the loading flag and the nested address bar
 * state.
 */
package com.zalrelia.browser.ui.components.toolbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.ui.components.addressbar.AddressBarEvent
import com.zalrelia.browser.ui.components.addressbar.AddressBar

/**
 * The normal (non-editing) toolbar.
 *
 * Left to right: Back, Forward, Action (reload/stop), then the address bar.
 */
@Composable
internal fun NormalToolbar(
    state: BrowserToolbarState,
    onToolbarEvent: (BrowserToolbarEvent) -> Unit,
    onAddressBarEvent: (AddressBarEvent) -> Unit,
) {
    // Each click lambda is remembered with onToolbarEvent as its key, so the same instance is
    // reused across recompositions until the parent passes a different callback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 1. Back
        IconButton(
            onClick = remember(onToolbarEvent) { { onToolbarEvent(BrowserToolbarEvent.Back) } },
            enabled = state.canGoBack,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }

        // 2. Forward
        IconButton(
            onClick = remember(onToolbarEvent) { { onToolbarEvent(BrowserToolbarEvent.Forward) } },
            enabled = state.canGoForward,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Forward")
        }

        // 3. Reload / Stop
        IconButton(
            onClick = remember(onToolbarEvent) { { onToolbarEvent(BrowserToolbarEvent.Action) } },
        ) {
            // Both icons send the same Action event. The receiver must tell stop from reload by
            // its own loading state. This button has no enabled flag.
            Icon(
                imageVector = if (state.isLoading) Icons.Default.Close else Icons.Default.Refresh,
                contentDescription = "Action",
            )
        }

        // The address bar's weight(1f) lets it fill whatever width is left after the buttons and
        // this gap.
        Spacer(Modifier.width(4.dp))

        // 4. Address bar
        AddressBar(
            modifier = Modifier.weight(1f),
            state = state.addressBarState,
            onEvent = onAddressBarEvent,
        )
    }
}
