/*
 * Holds the whole ad configuration: a global switch, viewport scale, top and bottom slot settings,
 * version, session id and test flag.
 */
package com.zalrelia.browser.browser.ads

data class BrowserAdsConfig(
    val enabled: Boolean = false,
    val viewportScale: Float = 1.0f,
    val top: BrowserAdSlotConfig = BrowserAdSlotConfig(),
    val bottom: BrowserAdSlotConfig = BrowserAdSlotConfig(),
    val version: String = "1.0",
    val sessionId: String = "0",
    val testMode: Boolean = false
)
