/*
 * Reports a WebView permission request as a PERMISSION_REQUEST event, then hands it to the
 * constructor hook, which denies it by default.
 */
package com.zalrelia.browser.browser.engine

import android.webkit.PermissionRequest

import com.zalrelia.browser.browser.events.BrowserEvent
import com.zalrelia.browser.browser.events.BrowserEventDispatcher
import com.zalrelia.browser.browser.events.BrowserEventType

class BrowserPermissionHandler(

    private val onPermissionRequest: (
        PermissionRequest
    ) -> Unit = { request ->
        request.deny()
    }

) {

    fun handle(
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

        // The event goes out first, so listeners see the request before the hook grants or denies
        // it.
        onPermissionRequest(
            request
        )
    }
}
