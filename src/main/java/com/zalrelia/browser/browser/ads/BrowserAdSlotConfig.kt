/*
 * Holds one slot's settings; a slot is available only when it is enabled and its html is not
 * blank.
 */
package com.zalrelia.browser.browser.ads

data class BrowserAdSlotConfig(
    val enabled: Boolean = false,
    val format: String = "iframe",
    val width: Int = 0,
    val height: Int = 0,
    val html: String = ""
) {
    fun isAvailable(): Boolean = enabled && html.isNotBlank()
}
