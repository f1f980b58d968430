package com.zalrelia.browser.browser.engine.config

import android.webkit.WebSettings
import android.webkit.WebView

object SecurityConfig {

    fun apply(
        webView: WebView
    ) {

        val settings =
            webView.settings

        // Web pages get no access to local files or content providers.
        settings.allowFileAccess = false

        settings.allowContentAccess = false

        // HTTPS pages never load HTTP subresources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // URLs are checked by Safe Browsing.
        settings.safeBrowsingEnabled = true

    }

}
