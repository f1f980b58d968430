/*
 * Reloads the context's tab through BrowserManager, then suspends on the context's page-load wait.
 * A false result or any thrown error becomes a Failure, and a completed load becomes
 * Success(true).
 */
package com.zalrelia.browser.automation.actions.navigation

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.browser.BrowserManager

/**
 * Automation action that refreshes the current browser page.
 */
class RefreshAction(
    private val timeout: Long = 120_000L
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            BrowserManager.reload(context.tabId)

            val loaded = context.waitForPageLoad(timeout)

            if (!loaded) {

                return AutomationResult.Failure(
                    "Refresh timed out after $timeout ms."
                )
            }

            return  AutomationResult.Success(true)

        } catch (throwable: Throwable) {

            // Errors from either the reload or the wait land here. A null message falls back to a
            // fixed text, and the throwable is kept as the cause.
            return  AutomationResult.Failure(
                throwable.message
                    ?: "Refresh failed.",
                throwable
            )
        }
    }
}
