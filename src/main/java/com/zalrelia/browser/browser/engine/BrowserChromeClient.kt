/*
 * Bridges WebView chrome callbacks into the app's browser event stream. Each handled callback
 * first dispatches a BrowserEvent through BrowserEventDispatcher and then calls the matching hook
 * passed to the constructor. Progress, title, icon and file-chooser events carry the owning tab
 * id, read from the WebView's tag under BrowserRuntime.WEBVIEW_OWNER_TAG. Console, permission,
 * geolocation and custom-view events carry none. Hooks that are not supplied fall back to no-ops
 * or refusals, so the class works with no arguments.
 */
package com.zalrelia.browser.browser.engine

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zalrelia.browser.browser.events.BrowserEvent
import com.zalrelia.browser.browser.events.BrowserEventDispatcher
import com.zalrelia.browser.browser.events.BrowserEventType
import com.zalrelia.browser.browser.models.BrowserFileChooserRequest
import com.zalrelia.browser.browser.session.BrowserRuntime

/**
 * The default hooks deny permission requests and refuse geolocation without remembering the
 * choice; the two false arguments are allow and retain. The console hook returns false, leaving
 * messages unhandled, and the remaining hooks do nothing. Because the class is open, it can also
 * be subclassed instead of passing hooks.
 */
open class BrowserChromeClient(
    private val progressChangedCallback: (
        WebView,
        Int
    ) -> Unit = { _, _ -> },

    private val titleReceivedCallback: (
        WebView,
        String
    ) -> Unit = { _, _ -> },

    private val iconReceivedCallback: (
        WebView,
        Bitmap
    ) -> Unit = { _, _ -> },

    private val consoleMessageCallback: (
        ConsoleMessage
    ) -> Boolean = { false },

    private val permissionRequestCallback: (
        PermissionRequest
    ) -> Unit = { request ->
        request.deny()
    },

    private val geolocationPermissionCallback: (
        String?,
        String,
        GeolocationPermissions.Callback
    ) -> Unit = { _, origin, callback ->
        callback.invoke(
            origin,
            false,
            false
        )
    },

    private val fileChooserCallback: (
        WebView,
        ValueCallback<Array<Uri>>,
        WebChromeClient.FileChooserParams
    ) -> Boolean = { _, _, _ ->
        false
    },

    private val showCustomViewCallback: (
        View,
        WebChromeClient.CustomViewCallback
    ) -> Unit = { _, _ -> },

    private val hideCustomViewCallback: () -> Unit = {}

) : WebChromeClient() {

    // The owning tab id is stored as a view tag under this key.
    private fun ownerTabId(webView: WebView): String? {

        // The as? cast yields null both when no tag was set and when the tag is not a String, so
        // events for an unowned view go out with a null tabId.
        return webView.getTag(
            BrowserRuntime.WEBVIEW_OWNER_TAG
        ) as? String
    }

    override fun onProgressChanged(
        view: WebView,
        newProgress: Int
    ) {

        super.onProgressChanged(
            view,
            newProgress
        )

        // The event is dispatched before the hook runs, so event listeners see each progress value
        // before the constructor callback does. Every other override here that calls a hook keeps
        // the same order.
        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.PAGE_PROGRESS_CHANGED,

                tabId =
                    ownerTabId(
                        view
                    ),

                progress =
                    newProgress
            )
        )

        progressChangedCallback(

            view,
            newProgress
        )
    }

    override fun onReceivedTitle(
        view: WebView,
        title: String
    ) {

        super.onReceivedTitle(
            view,
            title
        )

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.PAGE_TITLE_CHANGED,

                tabId =
                    ownerTabId(
                        view
                    ),

                title =
                    title
            )
        )

        titleReceivedCallback(

            view,
            title
        )
    }

    override fun onReceivedIcon(
        view: WebView,
        icon: Bitmap
    ) {

        super.onReceivedIcon(
            view,
            icon
        )

        // Falls back to an empty string when the view has no current URL, so the event's url is
        // never null here.
        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.PAGE_ICON_CHANGED,

                tabId =
                    ownerTabId(
                        view
                    ),

                url =
                    view.url
                        ?: "",

                data =
                    icon
            )
        )

        iconReceivedCallback(

            view,
            icon
        )
    }

    override fun onConsoleMessage(
        consoleMessage: ConsoleMessage
    ): Boolean {

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.CONSOLE_MESSAGE,

                data =
                    consoleMessage
            )
        )

        // The hook's result goes back to WebView: true marks the message as handled, while the
        // default false leaves WebView's own handling in place.
        return consoleMessageCallback(
            consoleMessage
        )
    }

    override fun onPermissionRequest(
        request: PermissionRequest
    ) {

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.PERMISSION_REQUEST,

                data =
                    request
            )
        )

        // The request stays pending until grant or deny is called on it. The default hook denies
        // it at once, but a custom hook may hold it for later, since the same request object also
        // travels in the event.
        permissionRequestCallback(
            request
        )
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.GEOLOCATION_PERMISSION,

                url =
                    origin
            )
        )

        // The first argument is always null here, since this WebView callback supplies only the
        // origin and the prompt callback.
        geolocationPermissionCallback(

            null,
            origin,
            callback
        )
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {

        // The chooser's value callback and parameters are packed into a BrowserFileChooserRequest
        // and sent with the event. Whoever handles FILE_CHOOSER is therefore the one that must
        // deliver the chosen URIs.
        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.FILE_CHOOSER,

                tabId =
                    ownerTabId(
                        webView
                    ),

                data =
                    BrowserFileChooserRequest(

                        callback =
                            filePathCallback,

                        params =
                            fileChooserParams
                    )
            )
        )

        // Returning true tells WebView the chooser is being handled, so WebView waits for
        // filePathCallback to be called. Passing null to it reports a cancelled choice.
        return true
    }

    override fun onShowCustomView(
        view: View,
        callback: WebChromeClient.CustomViewCallback
    ) {

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.SHOW_CUSTOM_VIEW
            )
        )

        // The hook receives the custom view and the callback used to dismiss it; the event carries
        // neither, only its type.
        showCustomViewCallback(

            view,
            callback
        )
    }

    override fun onHideCustomView() {

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.HIDE_CUSTOM_VIEW
            )
        )

        // Paired with the SHOW_CUSTOM_VIEW event above; neither event names a tab.
        hideCustomViewCallback()
    }
}
