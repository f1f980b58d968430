package com.zalrelia.browser.automation.engine

class AutomationEngine(
    val context: AutomationContext,
) {
    /**
     * Any throwable from the action, cancellation included, becomes a Failure instead of
     * propagating.
     */
    suspend fun execute(action: AutomationAction): AutomationResult {
        return try {
            action.execute(context)
        } catch (e: Throwable) {
            AutomationResult.Failure(e.message ?: "Automation action failed.", e)
        }
    }
}
