/*
 * Holds one installed script's fields as strings, keyed like getInstalledScripts' JSON.
 */
package com.zalrelia.browser.browser.pages.internal.marketplace

data class MarketplaceInstalledScript(
    val scriptId: String,
    val name: String,
    val version: String,
    val author: String,
    val source: String
)
