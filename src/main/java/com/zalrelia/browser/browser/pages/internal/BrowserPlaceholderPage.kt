/*
 * Draws the given title centered on an otherwise empty area that fills all the space its parent
 * offers.
 */
package com.zalrelia.browser.browser.pages.internal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun BrowserPlaceholderPage(title: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The title uses the default text style, with no padding around it.
        Text(title)
    }
}
