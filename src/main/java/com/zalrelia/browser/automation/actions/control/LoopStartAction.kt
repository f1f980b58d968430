/*
 * Opens a loop block by checking its repeat count. It runs no loop itself and never reads the
 * context; it only reports whether the count is acceptable.
 */
package com.zalrelia.browser.automation.actions.control

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

/**
 * Starts a loop block.
 *
 * Rejects a count that is not greater than zero.
 */
class LoopStartAction(

    val count: Int

) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            // Zero and negative counts both fail: count=0 gives the Failure below, while count=3
            // gives Success with "Loop started: count=3". The return leaves execute directly from
            // inside the try.
            if (count <= 0) {

                return AutomationResult.Failure(
                    message = "Loop count must be greater than zero."
                )

            }

            AutomationResult.Success(
                data = "Loop started: count=$count"
            )

        } catch (exception: Throwable) {

            AutomationResult.Failure(

                message =
                    exception.message
                        ?: "Failed to start loop.",

                cause = exception

            )

        }

    }

}
