/*
 * Declares four internal ad provider values: ADMOB, ADSTERRA, CUSTOM and NONE.
 */
package com.zalrelia.browser.browser.ads

internal enum class BrowserAdProvider {
    ADMOB,
    ADSTERRA,
    CUSTOM,
    NONE
}
