/*
 * Declares every sidebar entry as a constant, grouped into nested objects that mirror the sidebar
 * sections the builder assembles. Each entry gives an id, an internal route, a title and a filled
 * Material icon. Fields left out fall back to the entry defaults: no subtitle, no badge, and
 * enabled.
 */
package com.zalrelia.browser.browser.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Storefront

import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarBadge

object BrowserSidebarEntries {
    object Browser {
        val NEW_TAB = BrowserSidebarEntry("new_tab", "pbx://newtab", "New Tab", icon = Icons.Default.Home)
        /**
         * Only entry in the Browser group that carries a badge, the NEW one.
         */
        val WHATS_NEW = BrowserSidebarEntry("whats_new", "pbx://whatsnew", "What's New", icon = Icons.Default.AutoAwesome, badge = BrowserSidebarBadge.NEW)
    }
    object Settings {
        val GENERAL = BrowserSidebarEntry("general", "pbx://settings", "General", icon = Icons.Default.Settings)
    }
    object Library {
        val HISTORY = BrowserSidebarEntry("history", "pbx://history", "History", icon = Icons.Default.History)
        val DOWNLOADS = BrowserSidebarEntry("downloads", "pbx://downloads", "Downloads", icon = Icons.Default.Download)
        val BOOKMARKS = BrowserSidebarEntry("bookmarks", "pbx://bookmarks", "Bookmarks", icon = Icons.Default.Bookmark)
    }
    object Automation {
        val AUTOMATION = BrowserSidebarEntry("automation", "pbx://automation", "Automation", icon = Icons.Default.SmartToy)
        /**
         * enabled = true here and on the next line repeats the default and changes nothing.
         */
        val MARKETPLACE = BrowserSidebarEntry("marketplace", "pbx://marketplace", "Marketplace", icon = Icons.Default.Storefront, enabled = true)
        val SCRIPT_BUILDER = BrowserSidebarEntry("script_builder", "pbx://script-builder", "Script Builder", icon = Icons.Default.Code, enabled = true)
        /**
         * Only entry switched off; it also carries the V3 badge, and its enabled flag is passed
         * through to the item.
         */
        val RECORDER = BrowserSidebarEntry("recorder", "pbx://recorder", "Recorder", icon = Icons.Default.FiberManualRecord, badge = BrowserSidebarBadge.V3, enabled = false)
    }
    object Information { val ABOUT = BrowserSidebarEntry("about", "pbx://about", "About", icon = Icons.Default.Info) }
}
