/*
 * Holds a fixed, in-memory registry of the browser's internal pages and answers lookups on it by
 * route and by category. Each entry pairs a page type with its route string, title, description,
 * version and category. findPage matches a route by exact string equality, and getPages filters by
 * category while keeping list order. Both are stateless reads over the same read-only list, so
 * they can be called in any order.
 */
package com.zalrelia.browser.browser.pages

object BrowserPageManager {

    /**
     * Read-only list built once, when the object is first accessed. Its order sets the order of
     * getPages results and decides which entry findPage returns first. Every entry uses V1, and
     * each BrowserPageType appears exactly once, each with a distinct route.
     */
    val pages = listOf(

        BrowserPage(
            type = BrowserPageType.PROFILE,
            route = "pbx://profile",
            title = "PBX Profile",
            description = "Manage your PBX account.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.BROWSER
        ),

        BrowserPage(
            type = BrowserPageType.ABOUT_BLANK,
            route = "about:blank",
            title = "Blank",
            description = "Empty browser page.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.BROWSER
        ),

        BrowserPage(
            type = BrowserPageType.NEW_TAB,
            route = "pbx://newtab",
            title = "New Tab",
            description = "Start browsing from a new tab.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.BROWSER
        ),

        BrowserPage(
            type = BrowserPageType.WHATS_NEW,
            route = "pbx://whatsnew",
            title = "What's New",
            description = "Latest features and improvements.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.BROWSER
        ),

        BrowserPage(
            type = BrowserPageType.SETTINGS,
            route = "pbx://settings",
            title = "Settings",
            description = "Configure browser settings.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.SETTINGS
        ),

        BrowserPage(
            type = BrowserPageType.HISTORY,
            route = "pbx://history",
            title = "History",
            description = "View browsing history.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.LIBRARY
        ),

        BrowserPage(
            type = BrowserPageType.DOWNLOADS,
            route = "pbx://downloads",
            title = "Downloads",
            description = "Manage downloaded files.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.LIBRARY
        ),
        BrowserPage(
            type = BrowserPageType.BOOKMARKS,
            route = "pbx://bookmarks",
            title = "Bookmarks",
            description = "Manage saved bookmarks.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.LIBRARY
        ),

        BrowserPage(
            type = BrowserPageType.AUTOMATION,
            route = "pbx://automation",
            title = "Automation",
            description = "Build and manage browser automation.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.AUTOMATION
        ),

        BrowserPage(
            type = BrowserPageType.SCRIPT_BUILDER,
            route = "pbx://script-builder",
            title = "Script Builder",
            description = "Build browser automation scripts.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.AUTOMATION
        ),

        BrowserPage(
            type = BrowserPageType.SCRIPT_EDITOR,
            route = "pbx://script-editor",
            title = "Script Editor",
            description = "Edit browser automation scripts.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.AUTOMATION
        ),

        BrowserPage(
            type = BrowserPageType.DEVELOPER,
            route = "pbx://developer",
            title = "Developer",
            description = "PBX Browser developer tools.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.DEVELOPER
        ),

        BrowserPage(
            type = BrowserPageType.ABOUT,
            route = "pbx://about",
            title = "About",
            description = "Browser information.",
            version = BrowserVersion.V1,
            category = BrowserPageCategory.INFORMATION
        )
    )

    fun findPage(route: String): BrowserPage? {
        return pages.firstOrNull { it.route == route }
    }

    /**
     * Builds a new list on each call, holding the pages of one category in declaration order. For
     * LIBRARY that is History, Downloads, Bookmarks, and a category with no pages gives an empty
     * list.
     */
    fun getPages(
        category: BrowserPageCategory
    ): List<BrowserPage> {
        return pages.filter {
            it.category == category
        }
    }
}
