/*
 * Describes one browser page: its type, route, title, version and category, enabled by default.
 */
package com.zalrelia.browser.browser.pages

data class BrowserPage(
    val type: BrowserPageType, val route: String, val title: String, val description: String,
    val version: BrowserVersion, val category: BrowserPageCategory, val enabled: Boolean = true
)
