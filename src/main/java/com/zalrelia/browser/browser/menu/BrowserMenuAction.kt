/*
 * Lists the menu commands; BrowserMenuBuilder gives each one an item, and BrowserMenuManager gives
 * each one a when branch.
 */
package com.zalrelia.browser.browser.menu

enum class BrowserMenuAction {
    NEW_TAB,
    NEW_INCOGNITO_TAB,
    BOOKMARKS,
    HISTORY,
    DOWNLOADS,
    FIND_IN_PAGE,
    DESKTOP_SITE,
    SHARE,
    PASSWORDS,
    AUTOMATION,
    AI,
    MARKETPLACE,
    DEVELOPER,
    SETTINGS,
    ABOUT,
    EXIT
}
