/*
 * Lets pages keep DOM storage and database data, and leaves caching at the default: cached content
 * while valid, network otherwise.
 */
package com.zalrelia.browser.browser.engine.config

import android.webkit.WebSettings
import android.webkit.WebView

object StorageConfig {

    fun apply(
        webView: WebView
    ) {

        val settings =
            webView.settings

        settings.domStorageEnabled = true

        settings.databaseEnabled = true

        settings.cacheMode = WebSettings.LOAD_DEFAULT

    }

}
