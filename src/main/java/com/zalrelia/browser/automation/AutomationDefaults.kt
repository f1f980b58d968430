package com.zalrelia.browser.automation

/**
 * Central timeout defaults for automation actions.
 */
object AutomationDefaults {

    /**
     * Timeouts are in milliseconds: 90_000L is 90 seconds.
     */
    const val NAVIGATION_TIMEOUT: Long = 90_000L

    /**
     * 10_000L is 10 seconds, used by the click and type helpers.
     */
    const val ELEMENT_TIMEOUT: Long = 10_000L
}
