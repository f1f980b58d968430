/*
 * Builds a new WebView for a tab. It logs which WebView provider is installed, makes the view fill
 * its parent, hides scrollbars and overscroll, and then hands the view to each engine config
 * object in a fixed order. The view is returned with no parent attached.
 */
package com.zalrelia.browser.browser.engine

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.zalrelia.browser.browser.engine.config.CookieConfig
import com.zalrelia.browser.browser.engine.config.DeveloperConfig
import com.zalrelia.browser.browser.engine.config.JavaScriptConfig
import com.zalrelia.browser.browser.engine.config.MediaConfig
import com.zalrelia.browser.browser.engine.config.PerformanceConfig
import com.zalrelia.browser.browser.engine.config.RenderingConfig
import com.zalrelia.browser.browser.engine.config.SecurityConfig
import com.zalrelia.browser.browser.engine.config.StorageConfig
import com.zalrelia.browser.browser.webview.WebViewVersionManager

object BrowserWebViewFactory {

    /**
     * WebView must be created and configured on the main thread, so this should be called from
     * there.
     */
    fun create(context: Context): WebView {

        val webView = WebView(context)

        // =====================================================
        // WEBVIEW INFO
        // =====================================================

        val webViewInfo = WebViewVersionManager.check(context)

        // These lines only log; the provider info does not change how the view is set up below.
        Log.d("PBX_WEBVIEW", "Provider = ${webViewInfo.packageName}")
        Log.d("PBX_WEBVIEW", "Version = ${webViewInfo.versionName}")
        Log.d("PBX_WEBVIEW", "Major = ${webViewInfo.majorVersion}")
        Log.d("PBX_WEBVIEW", "Status = ${webViewInfo.status}")

        // =====================================================
        // BASIC VIEW POLISH
        // =====================================================

        webView.id = View.generateViewId()

        // MATCH_PARENT on both axes makes the page fill whatever container the view is later added
        // to.
        webView.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        // This turns off the edge glow and stretch effect at scroll limits.
        webView.overScrollMode =
            View.OVER_SCROLL_NEVER

        // =====================================================
        // ENGINE CONFIG
        // =====================================================

        JavaScriptConfig.apply(webView)

        // Each config changes the same WebView in sequence; if two of them set the same property,
        // the value from the later call stands.
        StorageConfig.apply(webView)

        CookieConfig.apply(webView)

        RenderingConfig.apply(webView)

        SecurityConfig.apply(webView)

        MediaConfig.apply(webView)

        PerformanceConfig.apply(webView)

        DeveloperConfig.apply(webView)

        // No WebViewClient or parent is set in this method.
        return webView
    }
}
