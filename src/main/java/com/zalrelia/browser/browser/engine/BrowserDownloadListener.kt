/*
 * Turns each WebView download request into a BrowserDownloadInfo, announces it as a
 * DOWNLOAD_STARTED event and then passes the same object to the constructor hook. Nothing is
 * downloaded here: the default hook ignores the request, and the event carries no tab id.
 */
package com.zalrelia.browser.browser.engine

import android.webkit.DownloadListener

import com.zalrelia.browser.browser.events.BrowserEvent
import com.zalrelia.browser.browser.events.BrowserEventDispatcher
import com.zalrelia.browser.browser.events.BrowserEventType
import com.zalrelia.browser.browser.models.BrowserDownloadInfo

class BrowserDownloadListener(

    private val onDownloadStarted: (
        BrowserDownloadInfo
    ) -> Unit = {}

) : DownloadListener {

    override fun onDownloadStart(

        url: String,

        userAgent: String,

        contentDisposition: String,

        mimeType: String,

        contentLength: Long
    ) {

        // A single object is built and shared by the event and the hook, so both see identical
        // fields.
        val download =

            BrowserDownloadInfo(

                url =
                    url,

                contentLength =
                    contentLength,

                mimeType =
                    mimeType,

                userAgent =
                    userAgent,

                contentDisposition =
                    contentDisposition
            )

        BrowserEventDispatcher.dispatch(

            BrowserEvent(

                type =
                    BrowserEventType.DOWNLOAD_STARTED,

                url =
                    url,

                data =
                    download
            )
        )

        onDownloadStarted(
            download
        )
    }
}
