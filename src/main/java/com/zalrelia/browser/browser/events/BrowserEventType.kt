package com.zalrelia.browser.browser.events

/**
 * Each value is carried as BrowserEvent.type, and events of any type go to every registered
 * listener.
 */
enum class BrowserEventType {

    // PAGE EVENTS
    PAGE_STARTED,
    PAGE_FINISHED,
    PAGE_COMMIT_VISIBLE,
    PAGE_PROGRESS_CHANGED,
    PAGE_TITLE_CHANGED,
    PAGE_ICON_CHANGED,

    // NAVIGATION EVENTS
    URL_CHANGED,
    HISTORY_UPDATED,
    NAVIGATION_REQUEST,
    REDIRECT,
    RELOAD,
    STOP_LOADING,

    // WINDOW EVENTS
    NEW_WINDOW,
    CLOSE_WINDOW,
    REQUEST_FOCUS,

    // UI EVENTS
    SHOW_CUSTOM_VIEW,
    HIDE_CUSTOM_VIEW,

    // DOWNLOAD EVENTS
    DOWNLOAD_STARTED,
    DOWNLOAD_COMPLETED,
    DOWNLOAD_FAILED,

    // SECURITY EVENTS
    SSL_ERROR,
    SAFE_BROWSING_HIT,

    // HTTP EVENTS
    HTTP_ERROR,

    /**
     * Grouped with the HTTP events because it arises from the server response, not from page
     * script.
     */
    HTTP_AUTH_REQUEST,

    CLIENT_CERT_REQUEST,

    // PERMISSION EVENTS
    PERMISSION_REQUEST,
    GEOLOCATION_PERMISSION,

    // CONSOLE EVENTS
    CONSOLE_MESSAGE,

    // JAVASCRIPT DIALOG EVENTS
    JAVASCRIPT_ALERT,
    JAVASCRIPT_CONFIRM,
    JAVASCRIPT_PROMPT,
    JAVASCRIPT_BEFORE_UNLOAD,

    // FILE CHOOSER
    FILE_CHOOSER,

    // FULLSCREEN
    FULLSCREEN_ENTER,
    FULLSCREEN_EXIT,

    // ERROR EVENTS
    PAGE_ERROR,

    // RENDER PROCESS EVENTS
    RENDER_PROCESS_GONE,

    /**
     * Renderer responsiveness events come in pairs, unresponsive then responsive once the page
     * recovers.
     */
    RENDERER_RESPONSIVE,

    RENDERER_UNRESPONSIVE,

    // COOKIE EVENTS
    COOKIE_CHANGED,

    // TAB LIFECYCLE
    TAB_CREATED,
    TAB_SELECTED,
    TAB_UPDATED,
    TAB_CLOSED,

    // ENGINE EVENTS
    BROWSER_STARTED,
    BROWSER_STOPPED
}
