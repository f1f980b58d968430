/*
 * Carries out each browser engine call by forwarding it to the given WebView. The engine keeps no
 * state of its own, so one instance can serve any number of views. Only loadUrl posts to the
 * view's queue; the other calls act at once.
 */
package com.zalrelia.browser.browser.engine

import android.webkit.WebView

class AndroidBrowserEngine : BrowserEngine {

    companion object {
        const val DEFAULT_HOME_PAGE: String = "https://www.google.com"
    }

    override fun loadUrl(webView: WebView, url: String) {
        // Posting means loadUrl returns before navigation starts, and the load runs on the view's
        // UI thread even when this is called from another thread.
        webView.post {
            webView.loadUrl(url)
        }
    }

    override fun loadHomePage(webView: WebView) {
        loadUrl(webView, DEFAULT_HOME_PAGE)
    }

    override fun reload(webView: WebView) {
        webView.reload()
    }

    override fun stopLoading(webView: WebView) {
        webView.stopLoading()
    }

    override fun goBack(webView: WebView) {
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }

    override fun goForward(webView: WebView) {
        if (webView.canGoForward()) {
            webView.goForward()
        }
    }

    override fun canGoBack(webView: WebView): Boolean {
        return webView.canGoBack()
    }

    override fun canGoForward(webView: WebView): Boolean {
        return webView.canGoForward()
    }

    override fun evaluateJavascript(
        webView: WebView,
        script: String,
        callback: (String) -> Unit
    ) {
        webView.evaluateJavascript(script) { result ->
            callback(result)
        }
    }

    override fun clearHistory(webView: WebView) {
        webView.clearHistory()
    }

    override fun clearCache(
        webView: WebView,
        includeDiskFiles: Boolean
    ) {
        webView.clearCache(includeDiskFiles)
    }

    override fun destroy(webView: WebView) {
        // Teardown stops loading and swaps in a blank page before child views are removed and the
        // view is destroyed. After destroy the WebView must not be used again, including through
        // this engine.
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.removeAllViews()
        webView.destroy()
    }
}
