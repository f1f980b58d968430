/*
 * Supplies a composable lambda that draws the outlined vertical three-dot icon, described to
 * screen readers as the browser menu.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val browserMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.MoreVert,
        contentDescription = "Browser Menu"
    )
}
