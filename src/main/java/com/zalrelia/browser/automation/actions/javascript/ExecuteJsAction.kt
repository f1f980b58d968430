/*
 * Runs a caller-supplied script unchanged through the context's runtime, suspends until the
 * callback answers, and returns the resulting string as Success data. A blank script is refused
 * before anything runs, and a null callback value becomes Failure.
 */
package com.zalrelia.browser.automation.actions.javascript

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Executes arbitrary JavaScript in the active browser runtime.
 */
class ExecuteJsAction(
    private val script: String
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            if (script.isBlank()) {

                return AutomationResult.Failure(
                    message = "JavaScript cannot be empty."
                )

            }

            // The isActive guard means a callback that comes after cancellation never resumes the
            // coroutine.
            val result =
                suspendCancellableCoroutine<String?> { continuation ->

                    context.runtime.evaluateJavascript(
                        script = script,
                        callback = { evaluationResult ->
                            if (continuation.isActive) {
                                continuation.resume(evaluationResult)
                            }
                        }
                    )
                }

            // Only a Kotlin null fails here; unlike the event action, the text null is passed
            // through as Success data.
            if (result == null) {

                return AutomationResult.Failure(
                    message = "JavaScript execution returned no result."
                )

            }

            AutomationResult.Success(
                data = result
            )

        } catch (cancellation: CancellationException) {

            // Kept ahead of the Throwable clause so cancellation reaches the caller.
            throw cancellation

        } catch (throwable: Throwable) {

            AutomationResult.Failure(
                message =
                    throwable.message
                        ?: "JavaScript execution failed.",
                cause = throwable
            )

        }

    }

}
