package com.zalrelia.browser.automation.actions.control

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

/**
 * Automation ELSE IF action.
 *
 * Marks an ELSE IF branch and rejects a blank condition.
 */
class ElseIfAction(

    val condition: String

) : AutomationAction {

    /**
     * The condition is stored for the engine to read. Here it is only reported back in the success
     * message.
     */
    override suspend fun execute(

        context: AutomationContext

    ): AutomationResult {

        // Whitespace-only conditions count as blank and fail without throwing.
        return try {

            /*
            * Structural action only; the condition is not evaluated here.
            */

            if (condition.isBlank()) {

                return AutomationResult.Failure(
                    message = "ELSE IF condition cannot be empty."
                )

            }

            AutomationResult.Success(

                data =
                    "ELSE IF condition reached: $condition"

            )

        } catch (exception: Throwable) {

            // Failures use the exception message when there is one, otherwise a fixed fallback, so
            // the message is never null.
            AutomationResult.Failure(

                message =
                    exception.message
                        ?: "Failed to process ELSE IF condition.",

                cause = exception

            )

        }

    }

}
