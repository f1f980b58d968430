/*
 * String constants for five sidebar section ids, the same type as BrowserSidebarSection's id
 * field.
 */
package com.zalrelia.browser.ui.components.sidebar

object BrowserSidebarSectionIds {
    const val INFORMATION = "information"
    const val LIBRARY = "library"
    const val BROWSER = "browser"
    const val AUTOMATION = "automation"
    const val SETTINGS = "settings"
}
