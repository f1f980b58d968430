/*
 * Declares the two internal ad modes, ANDROID and WEB.
 */
package com.zalrelia.browser.browser.ads

internal enum class BrowserAdMode {
    ANDROID,
    WEB
}
