package com.zalrelia.browser.browser.events

import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds listeners in a set, so adding the same listener twice registers it only once.
 */
object BrowserEventDispatcher {

    /**
     * A copy-on-write set, so dispatch walks a snapshot: a listener that adds or removes listeners
     * during dispatch, or another thread doing so, leaves the walk intact.
     */
    private val listeners =
        CopyOnWriteArraySet<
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
