/*
 * Turns a chosen menu action into a browser operation. The new-tab and desktop-site actions call
 * BrowserManager directly. Page actions find the active tab and ask BrowserRouter to load the
 * matching BrowserRoutes address in it. All other actions are accepted and ignored, and nothing is
 * returned or stored.
 */
package com.zalrelia.browser.browser.menu

import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.tab.BrowserTab

object BrowserMenuManager {
    fun onMenuAction(action: BrowserMenuAction) {
        when (action) {
            BrowserMenuAction.NEW_TAB -> BrowserManager.newTab()
            BrowserMenuAction.BOOKMARKS -> navigateTo(BrowserRoutes.BOOKMARKS)
            BrowserMenuAction.HISTORY -> navigateTo(BrowserRoutes.HISTORY)
            BrowserMenuAction.DOWNLOADS -> navigateTo(BrowserRoutes.DOWNLOADS)
            BrowserMenuAction.DESKTOP_SITE -> BrowserManager.toggleActiveDesktopSite()
            BrowserMenuAction.AUTOMATION -> navigateTo(BrowserRoutes.AUTOMATION)
            BrowserMenuAction.DEVELOPER -> navigateTo(BrowserRoutes.DEVELOPER)
            BrowserMenuAction.SETTINGS -> navigateTo(BrowserRoutes.SETTINGS)
            BrowserMenuAction.ABOUT -> navigateTo(BrowserRoutes.ABOUT)
            // These seven actions are no-ops; six of them are also disabled in BrowserMenuBuilder.
            BrowserMenuAction.NEW_INCOGNITO_TAB,
            BrowserMenuAction.FIND_IN_PAGE,
            BrowserMenuAction.SHARE,
            BrowserMenuAction.PASSWORDS,
            BrowserMenuAction.AI,
            BrowserMenuAction.MARKETPLACE,
            BrowserMenuAction.EXIT -> Unit
        }
    }

    private fun navigateTo(route: String) {
        // With no active tab, the method returns early, so the menu action has no effect and
        // raises no error.
        val activeTab: BrowserTab = BrowserManager.getActiveTab() ?: return
        BrowserRouter.navigate(activeTab.id, route)
    }
}
