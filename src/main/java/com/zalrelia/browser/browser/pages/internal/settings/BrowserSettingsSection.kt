/*
 * Gives a list of settings items a title, and the page draws sections in list order.
 */
package com.zalrelia.browser.browser.pages.internal.settings

data class BrowserSettingsSection(
    val title: String,
    val items: List<BrowserSettingsItem>
)
