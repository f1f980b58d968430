/*
 * Adapts a Boolean toggle callback into an AutomationManager enable or disable call for one
 * script's id.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AutomationToggleListener(
    private val scope: CoroutineScope,
    private val script: AutomationScript,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Runs in the given scope, so invoke returns before the change is applied.
        scope.launch {
            if (enabled) AutomationManager.enable(script.id) else AutomationManager.disable(script.id)
        }
    }
}
