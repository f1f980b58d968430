/*
 * Renders a non-NONE badge as a pill-shaped tonal surface whose label is the enum constant's name.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BrowserSidebarBadgeView(
    badge: BrowserSidebarBadge
) {

    // The early return emits nothing, so NONE takes no layout space.
    if (badge == BrowserSidebarBadge.NONE) return

    Surface(
        shape = RoundedCornerShape(50),
        tonalElevation = 2.dp
    ) {
        // The text is the constant name as written, so V2 shows "V2" and renaming a constant
        // changes what users see.
        Text(
            text = badge.name,
            modifier =
                Modifier.padding(
                    horizontal = 8.dp,
                    vertical = 2.dp
                ),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
