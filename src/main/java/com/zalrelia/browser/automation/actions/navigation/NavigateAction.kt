/*
 * Loads a URL through the context's navigateAndWait, which waits at most timeout ms, and maps the
 * outcome to an AutomationResult.
 */
package com.zalrelia.browser.automation.actions.navigation

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

class NavigateAction(
    private val url: String,
    private val timeout: Long = 120_000L
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            if (url.trim().lowercase() == "about:blank" || url.trim().lowercase().startsWith("pbx://")) {
                return AutomationResult.Success(context.navigateAndWait(url, timeout))
            }
            val success = context.navigateAndWait(url, timeout)
            if (!success) AutomationResult.Failure("Navigation timed out or failed after $timeout ms: $url") else AutomationResult.Success(true)
        } catch (throwable: Throwable) {
            AutomationResult.Failure(throwable.message ?: "Navigation failed: $url", throwable)
        }
    }
}
