/*
 * Runs a fixed list of actions in order against one context and always reports Success with no
 * data, discarding each action's own result.
 */
package com.zalrelia.browser.automation.actions.script

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

class ScriptAction(
    private val actions: List<AutomationAction>
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        if (actions.isEmpty()) {
            return AutomationResult.Success()
        }

        // A failing or throwing action does not stop the remaining actions.
        actions.forEach { action ->
            try {
                // Each result, including Failure or Running, is ignored.
                action.execute(context)
            } catch (_: Throwable) {
            }
        }

        return AutomationResult.Success()
    }
}
