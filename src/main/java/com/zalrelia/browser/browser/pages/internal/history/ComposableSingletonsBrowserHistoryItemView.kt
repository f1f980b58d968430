package com.zalrelia.browser.browser.pages.internal.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels shared by the rows of the browsing history list.
 */
object ComposableSingletonsBrowserHistoryItemView {
    /**
     * RowScope receiver lets this lambda be passed directly as a Material3 button content slot;
     * held in one val, it is created once rather than per row.
     */
    internal val openButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Open",)
    }

    internal val deleteButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Delete",)
    }
}
