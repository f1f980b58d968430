package com.zalrelia.browser.ui.components.tabs

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Shows the new-tab icon; only the click is passed through to the caller.
 */
@Composable
fun BrowserTabButton(
    onClick: () -> Unit
) {
    IconButton(
        onClick = onClick,
        content = newTabIcon
    )
}
