/*
 * Immutable snapshot of one tab's display state. The defaults describe a fresh, unselected,
 * closable tab with no URL or favicon.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.ui.graphics.ImageBitmap

data class BrowserTabUiState(
    val id: String,
    val title: String = "New Tab",
    val url: String = "",
    val favicon: ImageBitmap? = null,
    val isSelected: Boolean = false,
    val canClose: Boolean = true,
)
