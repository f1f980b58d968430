/*
 * Owns the single WebView of one browser tab, creating it on first request and wiring in the
 * engine's clients, the download listener and two JavaScript bridges. Desktop or mobile mode comes
 * from a caller-supplied lambda read on every use. Each switch rewrites the user agent string, the
 * client-hint metadata and the viewport settings, then reloads. The view's first user agent is
 * saved so desktop strings are built from it and mobile mode can restore it. Until
 * requireWebView(context) has created the view, the other members return early, report null or
 * throw, and destroy() clears everything so a later request builds a fresh view.
 */
package com.zalrelia.browser.browser.session

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.engine.BrowserChromeClient
import com.zalrelia.browser.browser.engine.BrowserDownloadListener
import com.zalrelia.browser.browser.engine.BrowserPermissionHandler
import com.zalrelia.browser.browser.engine.BrowserWebViewClient
import com.zalrelia.browser.browser.engine.BrowserWebViewFactory
import com.zalrelia.browser.browser.engine.environment.BrowserPageEnvironment
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.internal.marketplace.MarketplaceBridge

import java.util.UUID

import org.json.JSONObject

/**
 * tabId is stored on the WebView as its owner tag and is captured by the device bridge to look up
 * the tab's current URL.
 */
class BrowserRuntime(
    val tabId: String,
    private val desktopSiteState: () -> Boolean
) {

    /**
     * Random per instance, so logs can tell apart successive runtimes created for the same tab.
     */
    val runtimeId = UUID.randomUUID().toString()

    val webViewClient = BrowserWebViewClient()
    val chromeClient = BrowserChromeClient()
    val downloadListener = BrowserDownloadListener()
    val permissionHandler = BrowserPermissionHandler()
    /**
     * Null until the first view is initialized and again after destroy(); it holds the agent the
     * view had before this class changed it.
     */
    private var mobileUserAgent: String? = null
    private var webView: WebView? = null

    /**
     * Not cached: each read calls the lambda, but the WebView only follows a change after
     * applyDesktopSiteMode().
     */
    val isDesktopSite: Boolean
        get() = desktopSiteState()

    fun applyDesktopSiteMode() {
        // No-op without a view; a new view gets the current mode during initialize instead.
        val view = webView ?: return

        applyUserAgent(view)
        applyUserAgentMetadata(view)
        applyViewport(view)
        dumpDeviceMode(view)
        // Reloads so the current page is fetched again under the new agent, metadata and viewport.
        view.reload()
    }

    fun evaluateJavascript(
        script: String,
        callback: (String?) -> Unit
    ) {
        val view = webView

        // Without a view the callback runs at once, synchronously, with null.
        if (view == null) {
            callback(null)
            return
        }

        // Posted to the view's queue so the script runs on the WebView's thread; the callback
        // therefore fires later.
        view.post {
            view.evaluateJavascript(script) { value ->
                callback(value)
            }
        }
    }

    private fun applyViewport(
        view: WebView
    ) {

        val settings = view.settings

        // Only useWideViewPort differs between the modes; overview mode stays off and text zoom is
        // reset to 100 in both.
        if (desktopSiteState()) {

            settings.useWideViewPort = true
            settings.loadWithOverviewMode = false
            settings.textZoom = 100

        } else {
            settings.useWideViewPort = false
            settings.loadWithOverviewMode = false
            settings.textZoom = 100
        }
    }

    private fun applyUserAgent(
        view: WebView
    ) {

        if (mobileUserAgent == null) {
            /*
            Store the original Android
            mobile User-Agent once.
            */
            mobileUserAgent =
                view.settings.userAgentString
        }

        // Desktop strings are always derived from the saved agent rather than the current one, so
        // repeated toggles never feed a desktop string back into buildDesktopUserAgent.
        if (desktopSiteState()) {

            view.settings.userAgentString =
                buildDesktopUserAgent(
                    mobileUserAgent ?: view.settings.userAgentString
                )

        } else {
            mobileUserAgent?.let { ua ->

                view.settings.userAgentString = ua
            }
        }
    }

    /*
User-Agent Metadata
*/

    private fun applyUserAgentMetadata(
        view: WebView
    ) {

        // When the installed WebView lacks metadata support, only the agent string and viewport
        // change and a warning is logged.
        if (WebViewFeature.isFeatureSupported(
                WebViewFeature.USER_AGENT_METADATA
            )
        ) {

            val metadata =
                UserAgentMetadata.Builder()

            // Desktop reports a non-mobile Windows platform with a fixed version; mobile reports
            // Android with the device's release string.
            if (desktopSiteState()) {

                metadata
                    .setMobile(false)
                    .setPlatform("Windows")
                    .setPlatformVersion("10.0.0")

            } else {

                metadata
                    .setMobile(true)
                    .setPlatform("Android")
                    .setPlatformVersion(
                        Build.VERSION.RELEASE
                    )
            }

            // Checked separately by feature name, so a WebView with metadata but no form-factor
            // support still gets the other fields.
            if (
                WebViewFeature.isFeatureSupported(
                    "USER_AGENT_METADATA_FORM_FACTORS"
                )
            ) {
                metadata.setFormFactors(listOf(
                    if (desktopSiteState()) {
                        "Desktop"
                    } else {
                        "Mobile"
                    }
                ))
            }

            WebSettingsCompat.setUserAgentMetadata(
                view.settings,
                metadata.build()
            )

        } else {

            Log.w(
                "PBX",
                "User-Agent Metadata is not supported"
            )
        }
    }

    /**
     * Keeps the first Chrome/<version> token of the original agent, or a fixed fallback when there
     * is none. For example, an Android agent containing Chrome/120.0.6099.43 becomes a Windows NT
     * 10.0 x64 agent ending in Chrome/120.0.6099.43 Safari/537.36, dropping the Android and Mobile
     * parts.
     */
    private fun buildDesktopUserAgent(originalUserAgent: String): String {
        val chromeVersion = Regex("Chrome/[0-9.]+")
            .find(originalUserAgent)
            ?.value ?: "Chrome/150.0.0.0"

        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                chromeVersion + " Safari/537.36"
    }

    fun requireWebView(
        context: Context
    ): WebView {

        // Later calls return the existing view, so the context is used only on the first call.
        webView?.let {
            return it
        }

        val view =
            BrowserWebViewFactory.create(
                context
            )

        // Stores the tab id on the view under WEBVIEW_OWNER_TAG; it is read back with getTag and
        // the same key.
        view.setTag(WEBVIEW_OWNER_TAG, tabId)

        initialize(view)

        Log.d(
            "PBX",
            """
            ----------------------------------------
            Runtime Created
            Tab = $tabId
            Runtime = $runtimeId
            Desktop Site = ${desktopSiteState()}
            ----------------------------------------
            """.trimIndent()
        )

        return view
    }

    private fun initialize(
        view: WebView
    ) {

        // Identity guard, so calling this twice on one view does not register the clients and
        // bridges again.
        if (webView === view) {
            return
        }

        webView = view

        view.webViewClient =
            webViewClient

        view.webChromeClient =
            chromeClient

        view.setDownloadListener(
            downloadListener
        )

        // Page scripts see this object as PBXBrowser; only its @JavascriptInterface methods are
        // callable from them.
        view.addJavascriptInterface(
            BrowserDeviceBridge(tabId),
            "PBXBrowser"
        )

        Log.d(
            "PBX_BROWSER_BRIDGE",
            "PBXBrowser JavaScript bridge registered"
        )

        view.addJavascriptInterface(
            MarketplaceBridge(),
            "PBXMarketplace"
        )

        Log.d(
            "PBX_MARKETPLACE",
            "PBXMarketplace JavaScript bridge registered"
        )

        // Applies the current mode to the new view without the reload that applyDesktopSiteMode
        // performs.
        applyUserAgent(view)
        applyUserAgentMetadata(view)
        applyViewport(view)
        dumpDeviceMode(view)
    }

    fun currentWebView():
            WebView? = webView

    /**
     * Throws IllegalArgumentException instead of creating a view; use the context overload when
     * none may exist yet.
     */
    fun requireWebView(): WebView {
        return webView
            ?: throw IllegalArgumentException(
                "BrowserRuntime has no WebView."
            )
    }

    fun hasWebView(): Boolean {
        return webView != null
    }

    fun owns(
        webView: WebView
    ): Boolean {
        // Reference identity, so only this runtime's exact instance matches.
        return this.webView === webView
    }

    private fun dumpDeviceMode(
        view: WebView
    ) {

        Log.d(
            "PBX",
            """
            ----------------------------------------
            DEVICE MODE
            Tab = $tabId
            Desktop = ${desktopSiteState()}
            UA = ${view.settings.userAgentString}
            WideViewport = ${view.settings.useWideViewPort}
            Overview = ${view.settings.loadWithOverviewMode}
            TextZoom = ${view.settings.textZoom}
            ----------------------------------------
            """.trimIndent()
        )
    }

    fun dumpInfo() {

        Log.d(
            "PBX",
            """
            ----------------------------------------
            Runtime Information
            Tab = $tabId
            Runtime = $runtimeId
            Has WebView = ${hasWebView()}
            Desktop Site = ${desktopSiteState()}
            ----------------------------------------
            """.trimIndent()
        )
    }

    fun debugPageEnvironment() {
        // Unlike evaluateJavascript above, this calls the view directly without posting, so it
        // belongs on the WebView's thread.
        val view = webView ?: return

        view.evaluateJavascript(
            BrowserPageEnvironment.identityScript()
        ) { result ->
            Log.d(
                "PBX_ENV",
                """
                ----------------------------------------
                PAGE ENVIRONMENT
                Tab = $tabId
                Desktop = ${desktopSiteState()}
                Result =
                $result
                ----------------------------------------
                """.trimIndent()
            )
        }
    }

    fun destroy() {

        Log.d(
            "PBX",
            """
        ----------------------------------------
        Destroy Runtime
        Tab = $tabId
        Runtime = $runtimeId
        Desktop Site = ${desktopSiteState()}
        ----------------------------------------
        """.trimIndent()
        )

        // Stops loading, blanks the page and removes child views before destroy(), since the view
        // must not be used after destroy.
        webView?.let { view ->

            view.stopLoading()
            view.loadUrl("about:blank")
            view.removeAllViews()
            view.destroy()
        }

        // Clearing both lets requireWebView(context) build a new view and capture that view's own
        // agent again.
        webView = null
        mobileUserAgent = null
    }

    private class BrowserDeviceBridge(
        private val tabId: String
    ) {

        @JavascriptInterface
        fun getDeviceSession(): String {
            return try {
                // Only the marketplace page gets the device identity; any other site in the tab
                // is refused.
                if (!BrowserRouter.isMarketplaceOrigin(BrowserManager.findTab(tabId)?.url.orEmpty())) {
                    return JSONObject()
                        .put("success", false)
                        .put("error", "Device session is not available to this page")
                        .toString()
                }

                val identity = BrowserManager.getDeviceIdentity()
                    ?: return JSONObject()
                        .put("success", false)
                        .put("error", "Device identity is unavailable")
                        .toString()

                // A null MAC address is sent as an empty string, so that key is always present.
                JSONObject()
                    .put("success", true)
                    .put("deviceId", identity.deviceId)
                    .put("installationId", identity.installationId)
                    .put("androidId", identity.androidId)
                    .put("manufacturer", identity.manufacturer)
                    .put("model", identity.model)
                    .put("androidVersion", identity.androidVersion)
                    .put("sdkVersion", identity.sdkVersion)
                    .put("platform", identity.platform)
                    .put("browserVersion", identity.browserVersion)
                    .put("macAddress", identity.macAddress ?: "")
                    .toString()
            } catch (error: Throwable) {
                // Any Throwable is logged and turned into a JSON failure, so no exception
                // propagates back into the page's script.
                Log.e(
                    "PBX_BROWSER_BRIDGE",
                    "getDeviceSession() failed",
                    error
                )

                JSONObject()
                    .put("success", false)
                    .put(
                        "error",
                        error.message ?: "Unable to read device session"
                    )
                    .toString()
            }
        }

        @JavascriptInterface
        fun getBridgeVersion(): String {
            return "1.0"
        }
    }

    companion object {

        /**
         * Key passed to setTag in requireWebView(context); any reader of the owner tag must use
         * this same constant.
         */
        const val WEBVIEW_OWNER_TAG =
            1346525185
    }
}
