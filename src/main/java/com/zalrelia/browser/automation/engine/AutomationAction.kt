/*
 * Declares a suspendable action that runs against a context and returns a result.
 */
package com.zalrelia.browser.automation.engine

interface AutomationAction {
    suspend fun execute(context: AutomationContext): AutomationResult
}
