/*
 * Holds the root route for settings and ten sub-page routes. Each sub-page route is the root plus
 * "/" and a segment, which is the form that the prefix test in isSettingsRoute accepts.
 */
package com.zalrelia.browser.browser.pages.internal.settings

object BrowserSettingsRoutes {


    const val ROOT = "pbx://settings"

    const val SIDEBAR = "pbx://settings/sidebar"

    const val STARTUP = "pbx://settings/startup"

    const val THEME = "pbx://settings/theme"

    const val TOOLBAR = "pbx://settings/toolbar"


    const val PERMISSIONS = "pbx://settings/permissions"

    const val CLEAR_BROWSING_DATA =
        "pbx://settings/clear-browsing-data"
    const val TRACKING_PROTECTION =
        "pbx://settings/tracking-protection"
    const val COOKIES =
        "pbx://settings/cookies"
    const val SEARCH_ENGINE =
        "pbx://settings/search-engine"
    const val HOMEPAGE =
        "pbx://settings/homepage"
}
