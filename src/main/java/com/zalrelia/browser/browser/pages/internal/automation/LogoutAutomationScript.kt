/*
 * Logs out the given script by id through the automation manager and bumps the shared login-state
 * version only when that succeeds. The pending logout selection is cleared either way.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager

internal fun logoutAutomationScript(
    script: AutomationScript,
    loginStateVersionState: MutableState<Int>,
    logoutScriptState: MutableState<AutomationScript?>
) {
    var loginStateVersion by loginStateVersionState
    var logoutScript by logoutScriptState

    val success = AutomationManager.logout(script.id)
    if (success) {
        // Example: version 3 becomes 4, which gives readers of this state a new value to observe.
        loginStateVersion = loginStateVersion + 1
    }
    logoutScript = null
}
