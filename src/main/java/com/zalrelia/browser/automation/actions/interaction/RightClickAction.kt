/*
 * Emulates a right click by delegating to LongPressAction with a fixed one-second press and
 * returning its result unchanged, including a "no_element" Success.
 */
package com.zalrelia.browser.automation.actions.interaction

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

class RightClickAction(
    private val selector: String
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            // This check runs here so the failure message names a right click rather than a long
            // press.
            if (selector.isBlank()) {
                return AutomationResult.Failure(
                    "Right click selector cannot be empty."
                )
            }

            // The duration is fixed, so callers cannot change it.
            LongPressAction(
                selector = selector,
                duration = 1000L
            ).execute(context)

        } catch (error: Throwable) {

            AutomationResult.Failure(
                error.message
                    ?: "Right click failed: $selector",
                error
            )
        }
    }
}
