/*
 * Keeps one shared composable lambda that draws the text "Reload", typed for a row scope so it
 * fits as button content.
 */
package com.zalrelia.browser.browser.pages.internal.developer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBrowserDeveloperPage {
    val reloadButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reload"
        )
    }
}
