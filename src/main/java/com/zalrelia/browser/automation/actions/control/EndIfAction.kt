/*
 * Marks the end of an IF, ELSE IF or ELSE block. execute ignores the context and returns a Success
 * with a fixed message; any Throwable raised while building it is turned into a Failure by the
 * catch.
 */
package com.zalrelia.browser.automation.actions.control

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

/**
 * Marks the end of an IF / ELSE IF / ELSE block.
 *
 * No work is performed here.
 */
class EndIfAction : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            AutomationResult.Success(
                data = "END IF reached."
            )

        } catch (exception: Throwable) {

            // Falls back to the fixed text when exception.message is null and keeps the Throwable
            // as cause.
            AutomationResult.Failure(

                message =
                    exception.message
                        ?: "Failed to process END IF.",

                cause = exception

            )

        }

    }

}
