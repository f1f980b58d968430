/*
 * Declares the WebView operations the browser needs. Each takes its target view explicitly, so one
 * engine can drive several views.
 */
package com.zalrelia.browser.browser.engine

import android.webkit.WebView

interface BrowserEngine {

    fun loadUrl(
        webView: WebView,
        url: String
    )

    fun loadHomePage(
        webView: WebView
    )

    fun reload(
        webView: WebView
    )

    fun stopLoading(
        webView: WebView
    )

    fun goBack(
        webView: WebView
    )

    fun goForward(
        webView: WebView
    )

    fun canGoBack(
        webView: WebView
    ): Boolean

    fun canGoForward(
        webView: WebView
    ): Boolean

    /**
     * Callers may omit the callback when the script's result is not needed; implementations then
     * receive a no-op.
     */
    fun evaluateJavascript(
        webView: WebView,
        script: String,
        callback: (String) -> Unit = {}
    )

    fun clearHistory(
        webView: WebView
    )

    /**
     * Disk files are cleared as well unless the caller passes false.
     */
    fun clearCache(
        webView: WebView,
        includeDiskFiles: Boolean = true
    )

    fun destroy(
        webView: WebView
    )
}
