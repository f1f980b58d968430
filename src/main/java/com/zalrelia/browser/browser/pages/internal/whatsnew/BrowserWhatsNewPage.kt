/*
 * Renders a fixed, scrollable What's New screen for PBX Browser V1 as one Compose column of
 * headings and body text. All content is literal strings; nothing is read from the page context or
 * any state, so changing what is shown means editing the texts here.
 */
package com.zalrelia.browser.browser.pages.internal.whatsnew

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserWhatsNewPage(
    context: BrowserPageContext
) {
    // Remembered across recompositions, so the scroll offset survives them instead of resetting to
    // the top each time.
    val scrollState = rememberScrollState()

    // Modifier order matters: verticalScroll comes before padding, so the 24dp padding sits inside
    // the scrolling content and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "What's New",
            style = MaterialTheme.typography.headlineSmall
        )

        Text(
            text = "PBX Browser V1",
            style = MaterialTheme.typography.titleMedium
        )

        Text(
            text = "Discover the latest features and improvements in PBX Browser.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        Text(
            text = "What's included",
            style = MaterialTheme.typography.titleMedium
        )

        // One Text with newline-joined bullets, so the 16dp column spacing surrounds the whole
        // list rather than separating each feature.
        Text(
            text = "• Browser navigation" +
                    "\n• Multiple tabs" +
                    "\n• Sidebar navigation" +
                    "\n• Settings" +
                    "\n• Clear Browsing Data" +
                    "\n• History" +
                    "\n• Downloads" +
                    "\n• New Tab",
            style = MaterialTheme.typography.bodyLarge
        )

        Text(
            text = "Coming in future versions",
            style = MaterialTheme.typography.titleMedium
        )

        Text(
            text = "More browser customization, privacy features, and automation capabilities will be introduced in future PBX Browser releases.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
