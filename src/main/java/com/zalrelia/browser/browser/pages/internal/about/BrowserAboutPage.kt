/*
 * Renders a fixed about screen: three lines of text stacked in a column that fills the available
 * space, sits inside 24 dp of padding, and centers the group both vertically and horizontally. All
 * three strings are constant, so only the theme's typography and colors can change how the screen
 * looks.
 */
package com.zalrelia.browser.browser.pages.internal.about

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
fun BrowserAboutPage(context: BrowserPageContext) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "Example Browser", style = MaterialTheme.typography.headlineMedium)
        // The 8 dp top padding here and on the next line separates the version and the tagline
        // from the line above each.
        Text(text = "Version 1.0", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
        Text(text = "A browser built by Example Labs.", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}
