/*
 * Supplies a composable lambda drawing the outlined plus icon, described to screen readers as a
 * new tab control.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val newTabIcon: @Composable () -> Unit = { // New Tab "+"
    Icon(imageVector = Icons.Outlined.Add, contentDescription = "New Tab")
}
