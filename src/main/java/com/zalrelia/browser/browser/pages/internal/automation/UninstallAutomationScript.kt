/*
 * Uninstalls the script by its id through the automation manager, then sets the shared
 * pending-uninstall state to null. If uninstall throws, that state stays set, because the clearing
 * line is never reached.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager

internal suspend fun uninstallAutomationScript(
    script: AutomationScript,
    uninstallScriptState: MutableState<AutomationScript?>
) {
    var uninstallScript by uninstallScriptState

    AutomationManager.uninstall(script.id)
    uninstallScript = null
}
