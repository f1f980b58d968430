/*
 * Events a tab emits: select or close a tab by its id, or open a new one.
 */
package com.zalrelia.browser.ui.components.tabs

sealed interface BrowserTabEvent {
    data class SelectTab(val tabId: String): BrowserTabEvent
    data class CloseTab(val tabId: String): BrowserTabEvent
    data object NewTab: BrowserTabEvent

}
