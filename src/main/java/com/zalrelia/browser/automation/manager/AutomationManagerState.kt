package com.zalrelia.browser.automation.manager

/**
 * Enum order follows declaration, so reordering changes ordinal values and compareTo results.
 */
enum class AutomationManagerState {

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
