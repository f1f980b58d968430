/*
 * Keeps fixed composable content for a search bar: a button label and a placeholder hint.
 */
package com.zalrelia.browser.browser.pages.internal.aboutblank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal val searchButtonLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Go")
}

internal val searchHint: @Composable () -> Unit = {
  Text(
    text = "Search Google or enter a URL",
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
  )
}
