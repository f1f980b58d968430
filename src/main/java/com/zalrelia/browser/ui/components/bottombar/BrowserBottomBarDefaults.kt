/*
 * Fixed bottom bar sizes in dp, except LabelTextSize, which is a plain Int with no unit attached.
 */
package com.zalrelia.browser.ui.components.bottombar

import androidx.compose.ui.unit.dp

object BrowserBottomBarDefaults {
    val NormalHeight = 52.dp
    val MaximumHeight = 72.dp
    val HorizontalPadding = 8.dp
    val VerticalPadding = 4.dp
    val ItemSpacing = 4.dp
    val ItemMinWidth = 76.dp
    val ControlMinWidth = 44.dp
    val IconSize = 20.dp
    val LabelTextSize = 11
}
