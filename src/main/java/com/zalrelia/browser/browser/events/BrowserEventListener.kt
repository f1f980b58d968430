/*
 * Callback that BrowserEventDispatcher calls for each event it dispatches.
 */
package com.zalrelia.browser.browser.events

interface BrowserEventListener {
    fun onBrowserEvent(event: BrowserEvent)
}
