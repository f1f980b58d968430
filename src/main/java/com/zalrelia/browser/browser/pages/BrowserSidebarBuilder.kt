/*
 * Turns the page context of a tab into the sidebar's five titled sections: Browser, Settings,
 * Library, Automation and Information. build reads the tab's current internal route once and
 * passes it to buildItem for every entry taken from BrowserSidebarEntries. buildItem copies the
 * entry's fields and marks the item selected when the entry's route matches that route. The order
 * of sections and of the items within them is fixed by the code and is the order the list returns.
 */
package com.zalrelia.browser.browser.pages

import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarItem
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarSection

object BrowserSidebarBuilder {

    fun build(
        context: BrowserPageContext
    ): List<BrowserSidebarSection> {

        val currentRoute =
            context.tab.internalPage?.route

        // Each section gets a fixed id string alongside its title, and the items keep the order
        // they are listed in here.
        return listOf(

            BrowserSidebarSection(
                id = "browser",
                title = "Browser",
                items = listOf(

                    buildItem(
                        BrowserSidebarEntries.Browser.NEW_TAB,
                        currentRoute
                    ),

                    buildItem(
                        BrowserSidebarEntries.Browser.WHATS_NEW,
                        currentRoute
                    )
                )
            ),

            BrowserSidebarSection(
                id = "settings",
                title = "Settings",
                items = listOf(

                    buildItem(
                        BrowserSidebarEntries.Settings.GENERAL,
                        currentRoute
                    )
                )
            ),

            BrowserSidebarSection(
                id = "library",
                title = "Library",
                items = listOf(

                    buildItem(
                        BrowserSidebarEntries.Library.HISTORY,
                        currentRoute
                    ),

                    buildItem(
                        BrowserSidebarEntries.Library.DOWNLOADS,
                        currentRoute
                    ),

                    buildItem(
                        BrowserSidebarEntries.Library.BOOKMARKS,
                        currentRoute
                    )
                )
            ),

            BrowserSidebarSection(
                id = "automation",
                title = "Automation",
                items = listOf(

                    buildItem(
                        BrowserSidebarEntries.Automation.AUTOMATION,
                        currentRoute
                    ),

                    buildItem(
                        BrowserSidebarEntries.Automation.MARKETPLACE,
                        currentRoute
                    ),

                    buildItem(
                        BrowserSidebarEntries.Automation.SCRIPT_BUILDER,
                        currentRoute
                    ),

                    buildItem(
                        BrowserSidebarEntries.Automation.RECORDER,
                        currentRoute
                    )
                )
            ),

            BrowserSidebarSection(
                id = "information",
                title = "Information",
                items = listOf(

                    buildItem(
                        BrowserSidebarEntries.Information.ABOUT,
                        currentRoute
                    )
                )
            ),
        )
    }

    /**
     * Matches routes by exact string equality, so two entries sharing a route would both show as
     * selected. Uses the same mapping as BrowserSidebarEntry.toItem, so a field added to one needs
     * the same handling in the other to keep them consistent.
     */
    private fun buildItem(
        entry: BrowserSidebarEntry,
        currentRoute: String?
    ): BrowserSidebarItem {

        return BrowserSidebarItem(
            id = entry.id,
            route = entry.route,
            title = entry.title,
            subtitle = entry.subtitle,
            icon = entry.icon,
            badge = entry.badge,
            selected = entry.route == currentRoute,
            enabled = entry.enabled
        )
    }
}
