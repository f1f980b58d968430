/*
 * Pairs each release version with a human-readable availability label.
 */
package com.zalrelia.browser.browser.pages

enum class BrowserVersion(val displayName:String){V1("Available"),V2("Coming in V2"),V3("Coming in V3")}
