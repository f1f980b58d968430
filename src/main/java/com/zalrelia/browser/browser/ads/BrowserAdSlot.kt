/*
 * Declares the two internal ad slot positions, TOP and BOTTOM.
 */
package com.zalrelia.browser.browser.ads

internal enum class BrowserAdSlot {
    TOP,
    BOTTOM
}
