package com.zalrelia.browser.browser.engine.config

import android.webkit.WebView

object JavaScriptConfig {

    fun apply(
        webView: WebView
    ) {

        val settings =
            webView.settings

        // The page bridges (PBXBrowser, PBXMarketplace) and the automation actions run through
        // JavaScript, so it is always on.
        settings.javaScriptEnabled = true

        // Lets script open windows without a user tap.
        settings.javaScriptCanOpenWindowsAutomatically = true

    }

}
