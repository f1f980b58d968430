/*
 * Pairs a success flag and script list with an optional error, null by default.
 */
package com.zalrelia.browser.browser.pages.internal.marketplace

data class MarketplaceInstalledScriptsResponse(
    val success: Boolean,
    val scripts: List<MarketplaceInstalledScript>,
    val error: String? = null
)
