/*
 * Plain data holding a tab's script automation flags, name and last run time.
 */
package com.zalrelia.browser.browser.tab

data class BrowserTabAutomation(
    var enabled: Boolean = false,
    var running: Boolean = false,
    var paused: Boolean = false,
    var scriptName: String = "",
    var lastExecution: Long = 0L
)
