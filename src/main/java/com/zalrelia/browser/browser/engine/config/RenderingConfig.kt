package com.zalrelia.browser.browser.engine.config

import android.webkit.WebView

/**
 * Viewport and text zoom are set per desktop/mobile mode by BrowserRuntime, not here.
 */
object RenderingConfig {

    fun apply(
        webView: WebView
    ) {

        val settings =
            webView.settings

        // Zoom support must be on for the built-in pinch controls to take effect.
        settings.setSupportZoom(true)

        settings.builtInZoomControls = true

        // Pinch zoom stays, without the on-screen zoom buttons.
        settings.displayZoomControls = false

    }

}
