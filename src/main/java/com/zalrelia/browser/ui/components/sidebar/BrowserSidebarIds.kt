/*
 * Holds string constants that name the sidebar entries, from tools and library pages to settings
 * sections; as const vals they can be used in when branches and annotations.
 */
package com.zalrelia.browser.ui.components.sidebar

object BrowserSidebarIds {
    const val NEW_TAB = "new_tab"
    const val RECORDER = "recorder"
    const val SCRIPT_BUILDER = "script_builder"
    const val BOOKMARKS = "bookmarks"
    const val HISTORY = "history"
    const val DOWNLOADS = "downloads"
    const val AUTOMATION = "automation"
    const val MARKETPLACE = "marketplace"
    const val GENERAL = "general"
    const val APPEARANCE = "appearance"
    const val PRIVACY_SECURITY = "privacy_security"
    const val WHATS_NEW = "whats_new"
    const val ABOUT = "about"
}
