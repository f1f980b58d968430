/*
 * Produces a fixed, ordered list of sixteen menu items, one for each BrowserMenuAction, grouped as
 * TABS, BROWSER, PBX, then SETTINGS. Each call builds a new list from constants, so there is no
 * shared state and no call order to respect.
 */
package com.zalrelia.browser.browser.menu

object BrowserMenuBuilder {
    /**
     * Item order comes from this list, not from the enum: DESKTOP_SITE follows FIND_IN_PAGE in the
     * enum but sits in the PBX group here. dividerAbove starts the BROWSER, PBX and SETTINGS
     * groups and also sets EXIT apart from the items above it. Six items are disabled, and each
     * carries a version: V3 for AI and V2 for the rest. BrowserMenuManager treats all six as
     * no-ops, so enabling one here also needs a handler there.
     */
    fun build(): List<BrowserMenuItem> = listOf(
        BrowserMenuItem(BrowserMenuAction.NEW_TAB, "New Tab", BrowserMenuCategory.TABS),
        BrowserMenuItem(
            action = BrowserMenuAction.NEW_INCOGNITO_TAB,
            title = "New Incognito Tab",
            category = BrowserMenuCategory.TABS,
            enabled = false,
            version = BrowserMenuVersion.V2
        ),
        BrowserMenuItem(BrowserMenuAction.BOOKMARKS, "Bookmarks", BrowserMenuCategory.BROWSER, dividerAbove = true),
        BrowserMenuItem(BrowserMenuAction.HISTORY, "History", BrowserMenuCategory.BROWSER),
        BrowserMenuItem(BrowserMenuAction.DOWNLOADS, "Downloads", BrowserMenuCategory.BROWSER),
        BrowserMenuItem(
            action = BrowserMenuAction.FIND_IN_PAGE,
            title = "Find in Page",
            category = BrowserMenuCategory.BROWSER,
            enabled = false,
            version = BrowserMenuVersion.V2
        ),
        BrowserMenuItem(
            action = BrowserMenuAction.SHARE,
            title = "Share",
            category = BrowserMenuCategory.BROWSER,
            enabled = false,
            version = BrowserMenuVersion.V2
        ),
        BrowserMenuItem(
            action = BrowserMenuAction.PASSWORDS,
            title = "Passwords",
            category = BrowserMenuCategory.BROWSER,
            enabled = false,
            version = BrowserMenuVersion.V2
        ),
        BrowserMenuItem(BrowserMenuAction.AUTOMATION, "Automation", BrowserMenuCategory.PBX, dividerAbove = true),
        BrowserMenuItem(
            action = BrowserMenuAction.AI,
            title = "AI",
            category = BrowserMenuCategory.PBX,
            enabled = false,
            version = BrowserMenuVersion.V3
        ),
        BrowserMenuItem(
            action = BrowserMenuAction.MARKETPLACE,
            title = "Marketplace",
            category = BrowserMenuCategory.PBX,
            enabled = false,
            version = BrowserMenuVersion.V2
        ),
        BrowserMenuItem(BrowserMenuAction.DEVELOPER, "Developer", BrowserMenuCategory.PBX),
        BrowserMenuItem(BrowserMenuAction.DESKTOP_SITE, "Desktop Site", BrowserMenuCategory.PBX),
        BrowserMenuItem(BrowserMenuAction.SETTINGS, "Settings", BrowserMenuCategory.SETTINGS, dividerAbove = true),
        BrowserMenuItem(BrowserMenuAction.ABOUT, "About PBX Browser", BrowserMenuCategory.SETTINGS),
        BrowserMenuItem(BrowserMenuAction.EXIT, "Exit", BrowserMenuCategory.SETTINGS, dividerAbove = true)
    )
}
