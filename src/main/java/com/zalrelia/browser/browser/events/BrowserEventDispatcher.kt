package com.zalrelia.browser.browser.events

import android.util.Log

/**
 * Holds listeners in a plain set, so adding the same listener twice registers it only once.
 */
object BrowserEventDispatcher {

    /**
     * Not synchronized, and a listener that adds or removes listeners during dispatch alters the
     * set while it is being iterated.
     */
    private val listeners =
        mutableSetOf<
            BrowserEventListener
        >()

    fun addListener(
        listener: BrowserEventListener
    ) {
        listeners.add(listener)
    }

    fun removeListener(
        listener: BrowserEventListener
    ) {
        listeners.remove(listener)
    }

    fun dispatch(
        event: BrowserEvent
    ) {

        Log.d(
            "PBX_EVENT",
            "dispatch " +
                    "type=${event.type} " +
                    "tab=${event.tabId} " +
                    "url=${event.url}"
        )

        // Listeners are called synchronously on the caller's thread, and an exception from one
        // stops the rest.
        listeners.forEach { listener ->

            Log.d(
                "PBX_EVENT",
                "listener=${listener::class.java.simpleName}"
            )

            listener.onBrowserEvent(
                event
            )
        }
    }

    fun clear() {
        listeners.clear()
    }
}
