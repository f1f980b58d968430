/*
 * Sections for menu items; BrowserMenuBuilder gives each item exactly one category.
 */
package com.zalrelia.browser.browser.menu

enum class BrowserMenuCategory {
    TABS,
    NAVIGATION,
    BROWSER,
    PBX,
    SETTINGS
}
