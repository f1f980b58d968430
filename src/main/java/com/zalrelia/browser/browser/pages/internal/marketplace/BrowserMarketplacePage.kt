/*
 * Recognizes marketplace URLs: null or blank never match, while the exact ROUTE or any URL
 * starting with WEB_URL does.
 */
package com.zalrelia.browser.browser.pages.internal.marketplace

object BrowserMarketplacePage {

    const val ROUTE = "pbx://marketplace"

    const val WEB_URL = "https://browser.vendor.example/marketplace.html"

    const val BRIDGE_NAME = "PBXMarketplace"

    fun isMarketplaceUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return url == ROUTE || url.startsWith(WEB_URL)
    }
}
