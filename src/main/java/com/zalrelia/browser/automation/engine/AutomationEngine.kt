package com.zalrelia.browser.automation.engine

import kotlinx.coroutines.CancellationException

class AutomationEngine(
    val context: AutomationContext,
) {
    /**
     * Any throwable from the action becomes a Failure instead of propagating; cancellation is
     * rethrown, so a cancelled caller stops.
     */
    suspend fun execute(action: AutomationAction): AutomationResult {
        return try {
            action.execute(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AutomationResult.Failure(e.message ?: "Automation action failed.", e)
        }
    }
}
