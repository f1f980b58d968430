/*
 * Renders the pinned-sites section as a start-aligned heading over fixed placeholder text. The
 * context parameter is never read, so the section looks the same on every page.
 */
package com.zalrelia.browser.browser.pages.internal.aboutblank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserAboutBlankPinnedView(
    context: BrowserPageContext
) {

    // Fills only the width, so it stacks inside the parent's scrolling column.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {

        Text("Pinned")

        Text("No pinned sites")

    }
}
