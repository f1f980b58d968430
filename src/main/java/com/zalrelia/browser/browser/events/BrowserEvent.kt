/*
 * Immutable record of one browser occurrence; timestamp defaults to creation time in epoch
 * milliseconds.
 */
package com.zalrelia.browser.browser.events

data class BrowserEvent(val type: BrowserEventType, val tabId: String? = null, val url: String = "", val title: String = "", val progress: Int = 0, val data: Any? = null, val timestamp: Long = System.currentTimeMillis())
