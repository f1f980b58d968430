package com.zalrelia.browser.automation.manager

/**
 * Internal to the module; enum order follows declaration, so reordering changes ordinal values and
 * compareTo results.
 */
internal enum class AutomationManagerState {

    /**
     * Automation system ready but no script active.
     */
    IDLE,

    /**
     * Automation system running a script.
     */
    RUNNING,

    /**
     * Automation waiting for user login.
     */
    LOGIN_REQUIRED,

    /**
     * Automation stopped.
     */
    STOPPED
}
