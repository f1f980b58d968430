package com.zalrelia.browser.browser.engine.config

import android.webkit.WebView

/**
 * Kept with the same apply signature as the other configs so callers can treat them alike.
 */
object DeveloperConfig {

    // Intentionally applies no developer settings.
    fun apply(
        webView: WebView
    ) {

    }

}
