package com.zalrelia.browser.browser.ads.web

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.WebView

/**
 * Holds no state; each call acts only on the WebView passed in, so one slot's settings never reach
 * another.
 */
object BrowserWebAdsManager {

    /**
     * Prepares a slot's WebView: ad markup runs scripts, and the viewport scale from the ads
     * config is applied as the initial zoom (1.0 = 100%).
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(
        webView: WebView,
        viewportScale: Float
    ) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.setBackgroundColor(Color.TRANSPARENT)
        // The scale is turned into a whole percent and truncated, so 0.755 becomes 75. WebView
        // treats 0 as its default zoom.
        webView.setInitialScale((viewportScale * 100).toInt())
    }

    // Loads the slot's raw markup as the page's whole content.
    fun loadAdHtml(
        webView: WebView,
        html: String
    ) {
        // With a null base URL the markup is loaded as about:blank.
        webView.loadDataWithBaseURL(
            null,
            html,
            "text/html",
            "UTF-8",
            null
        )
    }
}
