package com.zalrelia.browser.automation.actions.control

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

/**
 * Automation IF conditional action.
 *
 * Marks the start of an IF block and rejects a blank condition.
 */
class IfAction(

    val condition: String

) : AutomationAction {

    /**
     * The condition is not evaluated here. Only blank text is rejected, and the engine does the
     * branching.
     */
    override suspend fun execute(

        context: AutomationContext

    ): AutomationResult {

        return try {

            /*
            * The IF action itself does not alter runtime flow.
            */

            if (condition.isBlank()) {

                // A blank condition, such as "" or "   ", returns a Failure and never reaches the
                // Success path.
                return AutomationResult.Failure(
                    message = "IF condition cannot be empty."
                )

            }

            AutomationResult.Success(

                data =

                    "IF condition reached: $condition"

            )

        } catch (exception: Throwable) {

            // Any throwable becomes a Failure with the cause attached, so the engine never sees
            // the raw exception.
            AutomationResult.Failure(

                message =
                    exception.message
                        ?: "Failed to process IF condition.",

                cause = exception

            )

        }

    }

}
