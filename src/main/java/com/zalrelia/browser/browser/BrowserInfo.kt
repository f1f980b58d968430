/*
 * Compile-time string constants for the browser's name, company, website, version and release
 * channel.
 */
package com.zalrelia.browser.browser

/**
 * Browser identity values.
 */
object BrowserInfo {
    const val NAME: String = "PBX Browser"
    const val COMPANY: String = "Sample"
    const val WEBSITE: String = "https://browser.sample.example"
    const val VERSION: String = "1.0.0"
    const val CHANNEL: String = "Stable"
}
