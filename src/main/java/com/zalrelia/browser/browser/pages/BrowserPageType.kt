/*
 * Names the kinds of internal browser page; BrowserPageManager registers each exactly once.
 */
package com.zalrelia.browser.browser.pages

enum class BrowserPageType {

    ABOUT_BLANK,

    NEW_TAB,

    WHATS_NEW,

    PROFILE,

    SETTINGS,

    AUTOMATION,

    SCRIPT_BUILDER,

    SCRIPT_EDITOR,

    HISTORY,

    DOWNLOADS,

    BOOKMARKS,

    ABOUT,
    DEVELOPER
}
