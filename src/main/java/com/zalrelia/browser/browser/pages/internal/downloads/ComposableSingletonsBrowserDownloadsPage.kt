/*
 * Holds a composable lambda with a RowScope receiver that shows the fixed text Clear History, so
 * it can serve as a button's row-scoped content.
 */
package com.zalrelia.browser.browser.pages.internal.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button content for clearing the download history
object ComposableSingletonsBrowserDownloadsPage {
internal var clearHistoryButtonLabel: @Composable() RowScope.() -> Unit = @Composable { Text("Clear History") }
}
