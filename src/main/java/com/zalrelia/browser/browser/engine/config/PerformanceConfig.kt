package com.zalrelia.browser.browser.engine.config

import android.view.View
import android.webkit.WebView

/**
 * Sets only the layer type; no WebSettings are changed here.
 */
object PerformanceConfig {

    fun apply(
        webView: WebView
    ) {

        // Hardware layer so scrolling and animations are drawn on the GPU.
        webView.setLayerType(
            View.LAYER_TYPE_HARDWARE,
            null
        )

    }

}
