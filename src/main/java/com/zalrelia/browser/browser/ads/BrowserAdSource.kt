/*
 * Declares two public ad source values, ANDROID_SDK and WEB_PAGE.
 */
package com.zalrelia.browser.browser.ads

enum class BrowserAdSource {
    ANDROID_SDK,
    WEB_PAGE
}
