/*
 * Holds the UI-facing state of one browser tab in Compose snapshot state, so readers recompose
 * when a value is reassigned; the tab owns one session built around its id.
 */
package com.zalrelia.browser.browser.tab

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrelia.browser.browser.pages.BrowserPage
import com.zalrelia.browser.browser.session.BrowserRuntime
import com.zalrelia.browser.browser.session.BrowserSession
import com.zalrelia.browser.browser.state.BrowserLoadingState
import com.zalrelia.browser.browser.state.BrowserNavigationState
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarState
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbarState
import java.util.UUID

class BrowserTab(
    val id: String
) {

    // Declared before the session so the desktop mode provider can read it during session setup
    var isDesktopSite by mutableStateOf(false)

    /**
     * The session id is random and separate from the tab id; the lambda reads isDesktopSite
     * whenever the runtime calls it, so later toggles reach it.
     */
    val session = BrowserSession(
        id = UUID.randomUUID().toString(),
        runtime = BrowserRuntime(
            tabId = id,
            desktopSiteState = {
                isDesktopSite
            }
        )
    )

    var internalPage by mutableStateOf<BrowserPage?>(null)

    var title by mutableStateOf("New Tab")
    var url by mutableStateOf("")

    var favicon by mutableStateOf<Bitmap?>(null)

    /**
     * Observers are notified only when a new object is assigned, for instance via copy, not when a
     * var field inside one changes.
     */
    var state by mutableStateOf(BrowserTabState())
    var navigation by mutableStateOf(BrowserNavigationState())
    var toolbar by mutableStateOf(BrowserToolbarState())
    var loading by mutableStateOf(BrowserLoadingState())
    var statistics by mutableStateOf(BrowserTabStatistics())
    var automation by mutableStateOf(BrowserTabAutomation())

    var sidebar by mutableStateOf(
        BrowserSidebarState()
    )
}
