/*
 * Supplies a composable lambda drawing the outlined close icon for a tab, with a content
 * description for screen readers.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sized to 16 dp rather than the 24 dp that Icon applies by default.
 */
internal val closeTabIcon: @Composable () -> Unit = {
        Icon(
    imageVector = Icons.Outlined.Close,
            contentDescription = "Close Tab",
            modifier = Modifier.size(16.dp)
    )
}
