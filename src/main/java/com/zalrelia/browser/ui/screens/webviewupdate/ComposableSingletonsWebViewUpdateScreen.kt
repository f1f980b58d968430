/*
 * Holds two composable lambdas, each drawing a fixed button caption within a row scope.
 */
package com.zalrelia.browser.ui.screens.webviewupdate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ComposableSingletonsWebViewUpdateScreen {
    /**
     * Kept as an object property, so one lambda instance serves every composition.
     */
    val updateButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Update WebView")
    }

    val continueButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Continue")
    }
}
