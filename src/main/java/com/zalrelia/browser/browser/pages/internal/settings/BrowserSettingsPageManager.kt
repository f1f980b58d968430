/*
 * Checks route strings against BrowserSettingsRoutes. It can tell whether a route is inside the
 * settings space, whether it is exactly the root, and which known sub-page it names.
 */
package com.zalrelia.browser.browser.pages.internal.settings

object BrowserSettingsPageManager {
    fun isSettingsRoute(route: String): Boolean {
        return route == BrowserSettingsRoutes.ROOT ||
            route.startsWith("${BrowserSettingsRoutes.ROOT}/")
    }

    fun isRoot(route: String): Boolean = route == BrowserSettingsRoutes.ROOT

    fun findPage(route: String): String? {
        return when (route) {
            BrowserSettingsRoutes.SIDEBAR -> BrowserSettingsRoutes.SIDEBAR
            BrowserSettingsRoutes.STARTUP -> BrowserSettingsRoutes.STARTUP
            BrowserSettingsRoutes.THEME -> BrowserSettingsRoutes.THEME
            BrowserSettingsRoutes.TOOLBAR -> BrowserSettingsRoutes.TOOLBAR

            BrowserSettingsRoutes.PERMISSIONS -> BrowserSettingsRoutes.PERMISSIONS
            BrowserSettingsRoutes.CLEAR_BROWSING_DATA -> BrowserSettingsRoutes.CLEAR_BROWSING_DATA
            BrowserSettingsRoutes.COOKIES -> BrowserSettingsRoutes.COOKIES
            BrowserSettingsRoutes.SEARCH_ENGINE -> BrowserSettingsRoutes.SEARCH_ENGINE
            BrowserSettingsRoutes.TRACKING_PROTECTION -> BrowserSettingsRoutes.TRACKING_PROTECTION
            BrowserSettingsRoutes.HOMEPAGE -> BrowserSettingsRoutes.HOMEPAGE

            else -> null
        }
    }
}
