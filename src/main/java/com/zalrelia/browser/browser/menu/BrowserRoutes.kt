package com.zalrelia.browser.browser.menu

object BrowserRoutes {
    const val NEW_TAB = "pbx://newtab"
    const val BOOKMARKS = "pbx://bookmarks"
    const val HISTORY = "pbx://history"
    const val DOWNLOADS = "pbx://downloads"
    const val WHATS_NEW = "pbx://whatsnew"
    const val SETTINGS = "pbx://settings"
    const val ABOUT = "pbx://about"
    const val ABOUT_BLANK = "about:blank"
    const val PROFILE = "pbx://profile"
    const val AUTOMATION = "pbx://automation"
    const val RECORDER = "pbx://recorder"
    const val SCRIPT_BUILDER = "pbx://script-builder"
    const val SCRIPT_EDITOR = "pbx://script-editor"
    const val MARKETPLACE = "pbx://marketplace"
    const val DEVELOPER = "pbx://developer"
}
