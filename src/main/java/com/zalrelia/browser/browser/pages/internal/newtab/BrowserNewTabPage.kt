/*
 * Draws the new-tab screen as a Compose column that fills the page with 24 dp padding. It centers
 * a title and a subtitle both vertically and horizontally, taking their text styles from
 * MaterialTheme.
 */
package com.zalrelia.browser.browser.pages.internal.newtab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserNewTabPage(
    context: BrowserPageContext
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "PBX Browser",
            style = MaterialTheme.typography.headlineMedium
        )
        // The 8 dp top padding separates the subtitle from the title, and onSurfaceVariant gives
        // it a muted color.
        Text(
            text = "Start browsing",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
