/*
 * One sidebar group of items with an optional icon; expanded defaults to true.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.ui.graphics.vector.ImageVector

data class BrowserSidebarSection(
    val id: String,
    val title: String,
    val icon: ImageVector? = null,
    val items: List<BrowserSidebarItem>,
    val expanded: Boolean = true
)
