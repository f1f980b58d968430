/*
 * Holds one settings entry: its title, target route, optional description (null by default) and
 * enabled flag (true by default).
 */
package com.zalrelia.browser.browser.pages.internal.settings

data class BrowserSettingsItem(
    val title: String,
    val description: String? = null,
    val route: String,
    val enabled: Boolean = true
)
