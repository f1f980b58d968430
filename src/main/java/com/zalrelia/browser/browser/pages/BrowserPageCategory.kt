/*
 * Groups browser pages by area; each BrowserPage carries one category.
 */
package com.zalrelia.browser.browser.pages

enum class BrowserPageCategory {
    BROWSER,
    SETTINGS,
    LIBRARY,
    AUTOMATION,
    DEVELOPER,
    INFORMATION
}
