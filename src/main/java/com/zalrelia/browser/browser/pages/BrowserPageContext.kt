/*
 * Carries the browser tab from which the sidebar builder reads the current route.
 */
package com.zalrelia.browser.browser.pages

import com.zalrelia.browser.browser.tab.BrowserTab

data class BrowserPageContext(
    val tab: BrowserTab
)
