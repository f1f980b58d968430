/*
 * Marks where an ELSE branch begins. execute reads nothing from the context and returns a Success
 * with a fixed message; only a Throwable raised while building that result reaches the catch and
 * becomes a Failure.
 */
package com.zalrelia.browser.automation.actions.control

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

/**
 * Marks the beginning of an ELSE block.
 */
class ElseAction : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            // Marker only
            AutomationResult.Success(
                data = "ELSE reached."
            )

        } catch (exception: Throwable) {

            // exception.message may be null, so the fixed text is used instead, and the Throwable
            // is kept as cause.
            AutomationResult.Failure(

                message =
                    exception.message
                        ?: "Failed to process ELSE.",

                cause = exception

            )

        }

    }

}
