/*
 * Describes the developer tools page and recognizes its route; page() builds a new descriptor on
 * each call.
 */
package com.zalrelia.browser.browser.pages.internal.developer

import com.zalrelia.browser.browser.pages.BrowserPage
import com.zalrelia.browser.browser.pages.BrowserPageCategory
import com.zalrelia.browser.browser.pages.BrowserPageType
import com.zalrelia.browser.browser.pages.BrowserVersion

internal object BrowserDeveloperPageManager {
    const val ROUTE = "pbx://developer"

    fun page(): BrowserPage {
        return BrowserPage(
            type = BrowserPageType.DEVELOPER,
            route = ROUTE,
            title = "Developer",
            description = "PBX Browser developer tools.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.DEVELOPER
        )
    }

    /**
     * Matching is exact and case-sensitive, so a trailing slash, a query string or different
     * letter case returns false.
     */
    fun isDeveloperRoute(url: String): Boolean {
        return url == ROUTE
    }
}
