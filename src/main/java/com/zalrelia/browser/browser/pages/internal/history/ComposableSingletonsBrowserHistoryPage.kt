/*
 * Holds fixed composable lambdas that each show one English text label. Those with a RowScope
 * receiver fit a Material 3 button's content slot, while the receiverless ones fit plain slots
 * such as a dialog's title.
 */
package com.zalrelia.browser.browser.pages.internal.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBrowserHistoryPage {
    internal val clearButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Clear",)
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel",)
    }


    internal val clearHistoryButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Clear history",)
    }

    /**
     * This lambda and the next have no RowScope receiver, so they match slots typed as plain
     * composable functions, such as AlertDialog's title and text.
     */
    internal val clearHistoryDialogTitle: @Composable () -> Unit = @Composable {
        Text(text = "Clear browsing history?",)
    }

    internal val clearHistoryDialogText: @Composable () -> Unit = @Composable {
        Text("This will permanently remove all browsing history.",)
    }
}
