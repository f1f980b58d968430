/*
 * Turns on cookie acceptance, including third-party cookies for the given WebView, then flushes
 * the process-wide cookie store.
 */
package com.zalrelia.browser.browser.engine.config

import android.webkit.CookieManager
import android.webkit.WebView

object CookieConfig {

    fun apply(
        webView: WebView
    ) {

        val cookieManager =
            CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        // Third-party acceptance is set per WebView, unlike the global flag above.
        cookieManager.setAcceptThirdPartyCookies(
            webView,
            true
        )

        cookieManager.flush()

    }

}
