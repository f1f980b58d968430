/*
 * One menu entry: its action, label and section are required, while the display flags and version
 * tag have defaults.
 */
package com.zalrelia.browser.browser.menu

data class BrowserMenuItem(
    val action: BrowserMenuAction,
    val title: String,
    val category: BrowserMenuCategory,
    val visible: Boolean = true,
    val enabled: Boolean = true,
    val checked: Boolean = false,
    val dividerAbove: Boolean = false,
    val version: BrowserMenuVersion? = null
)
