/*
 * Holds the app-wide tab list and the active tab id in Compose snapshot state, so UI reading them
 * recomposes on change. New tabs are appended and selected at once, and switching rewrites every
 * tab's isSelected flag before storing the id. Closing picks a successor with nextTab before the
 * tab's runtime is destroyed and the tab removed, and clear destroys every runtime before emptying
 * the list.
 */
package com.zalrelia.browser.browser.tab

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

object TabManager {

    /**
     * Only this object changes the list; callers get it through the read-only tabs view.
     */
    private val mutableTabs = mutableStateListOf<BrowserTab>()

    /**
     * Null means no active tab; switchTab sets it only for an id found in the list.
     */
    private var activeTabId: String? by mutableStateOf(null)

    val tabs: List<BrowserTab>
        get() = mutableTabs

    fun newTab(): BrowserTab {

        Log.d(
            "PBX",
            "Creating New Tab"
        )

        val tab = BrowserTab(
            id = UUID.randomUUID().toString()
        )

        mutableTabs.add(tab)

        switchTab(tab.id)

        return tab
    }

    fun closeTab(

        tabId: String
    ) {

        val tab = findTab(
            tabId
        ) ?: return

        // The successor is chosen while the closed tab is still in the list, so its index can be
        // found; closing a background tab keeps the current active one.
        val nextTab =
            if (
                activeTabId == tabId
            ) {

                // nextTab() falls back to the closed tab itself when it is the only one.
                nextTab()?.takeIf { it !== tab }

            } else {

                activeTab()
            }

        tab.session.runtime.destroy()

        mutableTabs.remove(tab)

        if (nextTab != null) {

            switchTab(
                nextTab.id
            )

        } else {

            activeTabId = null
        }
    }

    fun switchTab(

        tabId: String
    ) {

        val tab = findTab(
            tabId
        ) ?: return

        // Every tab's isSelected flag is rewritten so exactly one tab is marked selected; an unknown
        // id changes nothing.
        for (item in mutableTabs) {

            item.state =
                item.state.copy(

                    isSelected =
                        item.id == tabId
                )
        }

        activeTabId = tab.id
    }

    fun activeTab(): BrowserTab? {

        return activeTabId?.let {

            findTab(it)
        }
    }

    fun findTab(

        tabId: String
    ): BrowserTab? {

        return mutableTabs.firstOrNull {

            it.id == tabId
        }
    }

    fun nextTab(): BrowserTab? {

        if (mutableTabs.isEmpty()) {

            return null
        }

        val current = activeTab()

        if (current == null) {

            return mutableTabs.first()
        }

        val currentIndex =
            mutableTabs.indexOf(
                current
            )

        // With tabs [A, B, C] and B active this returns C; with C active index 3 is missing, so B;
        // with only A both neighbours are missing and A itself comes back.
        return mutableTabs.getOrNull(
            currentIndex + 1
        ) ?: mutableTabs.getOrNull(
            currentIndex - 1
        ) ?: mutableTabs.firstOrNull()
    }

    fun previousTab(): BrowserTab? {

        if (mutableTabs.isEmpty()) {

            return null
        }

        val current = activeTab()

        if (current == null) {

            return mutableTabs.first()
        }

        val currentIndex =
            mutableTabs.indexOf(
                current
            )

        // Mirrors nextTab with the left neighbour preferred: B active in [A, B, C] gives A, A
        // active gives B.
        return mutableTabs.getOrNull(
            currentIndex - 1
        ) ?: mutableTabs.getOrNull(
            currentIndex + 1
        ) ?: mutableTabs.firstOrNull()
    }

    fun totalTabs(): Int {

        return mutableTabs.size
    }

    fun clear() {

        // Runtimes are destroyed first, while the tabs are still reachable through the list.
        for (tab in mutableTabs) {

            tab.session.runtime.destroy()
        }

        mutableTabs.clear()

        activeTabId = null
    }
}
