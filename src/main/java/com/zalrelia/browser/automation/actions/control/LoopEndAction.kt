/*
 * Marks the end of a loop block. execute leaves the context untouched and returns a Success with a
 * fixed message; a Throwable raised while building that result is turned into a Failure instead.
 */
package com.zalrelia.browser.automation.actions.control

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

/**
 * Marks the end of a loop block.
 *
 * No work is performed here.
 */
class LoopEndAction : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            AutomationResult.Success(
                data = "Loop end reached."
            )

        } catch (exception: Throwable) {

            // A null exception message falls back to the fixed text; the Throwable itself is kept
            // as cause.
            AutomationResult.Failure(

                message =
                    exception.message
                        ?: "Failed to end loop.",

                cause = exception

            )

        }

    }

}
