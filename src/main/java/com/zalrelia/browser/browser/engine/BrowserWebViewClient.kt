/*
 * Turns each WebView page, navigation, error and auth callback into a BrowserEvent sent through
 * BrowserEventDispatcher, then passes the same arguments on to a lambda given to the constructor.
 * Each event carries the owning tab id read from the WebView's tag, so one client class can serve
 * many tabs. Within each handler the event is dispatched before the lambda runs. By default the
 * lambdas do nothing and navigation is not overridden, but SSL errors and HTTP auth requests are
 * cancelled and Safe Browsing hits go back to safety. A finished page also triggers a debug dump
 * of that tab's runtime environment.
 */
package com.zalrelia.browser.browser.engine

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.events.BrowserEvent
import com.zalrelia.browser.browser.events.BrowserEventDispatcher
import com.zalrelia.browser.browser.events.BrowserEventType
import com.zalrelia.browser.browser.session.BrowserRuntime

/**
 * Every constructor parameter has a default, so callers override only the hooks they need; the
 * class is open so it can also be subclassed.
 */
open class BrowserWebViewClient(

    private val pageStartedCallback: (

        WebView,

        String,

        Bitmap?

    ) -> Unit = { _, _, _ -> },

    private val pageFinishedCallback: (

        WebView,

        String

    ) -> Unit = { _, _ -> },

    private val pageCommitVisibleCallback: (

        WebView,

        String

    ) -> Unit = { _, _ -> },

    private val visitedHistoryCallback: (

        WebView,

        String,

        Boolean

    ) -> Unit = { _, _, _ -> },

    private val navigationRequestCallback: (

        WebView,

        WebResourceRequest

    ) -> Boolean = { _, _ -> false },

    private val receivedErrorCallback: (

        WebView,

        WebResourceRequest,

        WebResourceError

    ) -> Unit = { _, _, _ -> },

    private val receivedHttpErrorCallback: (

        WebView,

        WebResourceRequest,

        WebResourceResponse

    ) -> Unit = { _, _, _ -> },

    private val receivedSslErrorCallback: (

        WebView,

        SslErrorHandler,

        SslError

    ) -> Unit = { _, handler, _ ->

        handler.cancel()

    },

    private val safeBrowsingHitCallback: (

        WebView,

        WebResourceRequest,

        Int,

        SafeBrowsingResponse

    ) -> Unit = { _, _, _, callback ->

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

            // The argument true asks WebView to send a threat report; the SDK check is needed
            // because SafeBrowsingResponse.backToSafety exists only from API 27.
            callback.backToSafety(true)

        }

    },

    private val httpAuthRequestCallback: (

        WebView,

        HttpAuthHandler,

        String,

        String

    ) -> Unit = { _, handler, _, _ ->

        handler.cancel()

    }

) : WebViewClient() {

    // The owning tab id is stored on the WebView under this view tag key
    private fun ownerTabId(webView: WebView): String? {

        // Yields null when no tag is set under the key or it is not a String, and the dispatched
        // events then carry a null tabId.
        return webView.getTag(

            BrowserRuntime.WEBVIEW_OWNER_TAG

        ) as? String

    }

    override fun onPageStarted(

        view: WebView,

        url: String,

        favicon: Bitmap?

    ) {

        // The base implementation runs first, then the event, then the caller's lambda; the other
        // overrides that call super keep this same order.
        super.onPageStarted(view, url, favicon)

        val tabId = ownerTabId(view)

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.PAGE_STARTED,

                tabId = tabId,

                url = url
            )
        )

        // The lambda runs after dispatch, so event listeners have already seen PAGE_STARTED when
        // it is called.
        pageStartedCallback(view, url, favicon)
    }

    override fun onPageFinished(

        view: WebView,

        url: String

    ) {

        super.onPageFinished(view, url)

        val tabId = ownerTabId(view)

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.PAGE_FINISHED,

                tabId = tabId,

                url = url
            )
        )

        pageFinishedCallback(view, url)

        // With no owner tag nothing is looked up, and the safe-call chain skips the debug call
        // when the tab, its session or its runtime is missing.
        if (tabId != null) {

            BrowserManager.findTab(tabId)

                ?.session

                ?.runtime

                ?.debugPageEnvironment()

        }
    }

    override fun onPageCommitVisible(

        view: WebView,

        url: String

    ) {

        super.onPageCommitVisible(view, url)

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.PAGE_COMMIT_VISIBLE,

                tabId = ownerTabId(view),

                url = url
            )
        )

        pageCommitVisibleCallback(view, url)
    }

    // The isReload flag reaches only the log line and the callback; the HISTORY_UPDATED event
    // carries just the tab and url.
    override fun doUpdateVisitedHistory(

        view: WebView,

        url: String,

        isReload: Boolean

    ) {

        super.doUpdateVisitedHistory(

            view,

            url,

            isReload
        )

        val tabId = ownerTabId(view)

        Log.d(

            "PBX_HISTORY",

            "doUpdateVisitedHistory tab=$tabId url=$url reload=$isReload"

        )

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.HISTORY_UPDATED,

                tabId = tabId,

                url = url
            )
        )

        visitedHistoryCallback(

            view,

            url,

            isReload
        )
    }

    // Returning true makes WebView drop the load, and the default lambda's false lets it go ahead;
    // the NAVIGATION_REQUEST event is sent either way.
    override fun shouldOverrideUrlLoading(

        view: WebView,

        request: WebResourceRequest

    ): Boolean {

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.NAVIGATION_REQUEST,

                tabId = ownerTabId(view),

                url = request.url.toString()
            )
        )

        return navigationRequestCallback(

            view,

            request
        )
    }

    override fun onReceivedError(

        view: WebView,

        request: WebResourceRequest,

        error: WebResourceError

    ) {

        super.onReceivedError(

            view,

            request,

            error
        )

        // The WebResourceError object itself goes into data, so listeners can read its code and
        // description.
        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.PAGE_ERROR,

                tabId = ownerTabId(view),

                url = request.url.toString(),

                data = error
            )
        )

        receivedErrorCallback(

            view,

            request,

            error
        )
    }

    override fun onReceivedHttpError(

        view: WebView,

        request: WebResourceRequest,

        response: WebResourceResponse

    ) {

        super.onReceivedHttpError(

            view,

            request,

            response
        )

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.HTTP_ERROR,

                tabId = ownerTabId(view),

                url = request.url.toString(),

                data = response
            )
        )

        receivedHttpErrorCallback(

            view,

            request,

            response
        )
    }

    // super is not called here, because the base WebViewClient cancels the handler; proceed or
    // cancel is left wholly to receivedSslErrorCallback.
    override fun onReceivedSslError(

        view: WebView,

        handler: SslErrorHandler,

        error: SslError

    ) {

        // There is no request for this callback, so the url comes from the SslError itself.
        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.SSL_ERROR,

                tabId = ownerTabId(view),

                url = error.url,

                data = error
            )
        )

        receivedSslErrorCallback(

            view,

            handler,

            error
        )
    }

    override fun onSafeBrowsingHit(

        view: WebView,

        request: WebResourceRequest,

        threatType: Int,

        callback: SafeBrowsingResponse

    ) {

        // data holds the raw threat type int from WebView, not a request or response object.
        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.SAFE_BROWSING_HIT,

                tabId = ownerTabId(view),

                url = request.url.toString(),

                data = threatType
            )
        )

        safeBrowsingHitCallback(

            view,

            request,

            threatType,

            callback
        )
    }

    // super is not called, so the base class's cancel does not answer the handler before
    // httpAuthRequestCallback decides.
    override fun onReceivedHttpAuthRequest(

        view: WebView,

        handler: HttpAuthHandler,

        host: String,

        realm: String

    ) {

        // The event has no url; host and realm are joined with a colon, so host "example.org" and
        // realm "Admin" give data "example.org:Admin".
        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type = BrowserEventType.HTTP_AUTH_REQUEST,

                tabId = ownerTabId(view),

                data = "$host:$realm"
            )
        )

        httpAuthRequestCallback(

            view,

            handler,

            host,

            realm
        )
    }
}
