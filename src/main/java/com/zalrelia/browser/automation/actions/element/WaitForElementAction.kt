package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits until an element becomes available in the page DOM.
 *
 * The action polls the browser runtime until:
 *
 * - The element appears
 * - The timeout expires
 *
 * @property selector CSS selector to wait for.
 * @property timeout Maximum wait duration in milliseconds.
 * @property interval Delay between polling attempts.
 */
class WaitForElementAction(
    private val selector: String,
    private val timeout: Long = 30_000L,
    private val interval: Long = 250L
) : AutomationAction {

    /**
     * Returns Success only when the page reports the element; blank selector, non-positive timeout
     * or interval, timeout and any non-cancellation error all come back as Failure rather than
     * thrown.
     */
    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {
        return try {

            /*
             * Validate selector.
             */
            if (selector.isBlank()) {
                return AutomationResult.Failure(
                    "Wait element selector cannot be empty."
                )
            }

            /*
             * Validate timeout.
             */
            if (timeout <= 0L) {
                return AutomationResult.Failure(
                    "Wait element timeout must be greater than zero."
                )
            }

            /*
             * Validate interval.
             */
            if (interval <= 0L) {
                return AutomationResult.Failure(
                    "Wait element interval must be greater than zero."
                )
            }

            /*
             * Escape selector before
             * embedding into JavaScript.
             */
            val escapedSelector =
                selector
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")

            /*
             * JavaScript polling expression.
             *
             * Returns:
             * true  -> Element exists.
             * false -> Element missing.
             */
            val script =
                        """
                (() => {

                    return document.querySelector(
                        '$escapedSelector'
                    ) !== null;

                })();
                """.trimIndent()

            // Wall-clock start; elapsed time includes each script evaluation, so a slow evaluation
            // shortens the remaining wait.
            val startTime =
                System.currentTimeMillis()

            /*
             * Poll until success or timeout.
             */
            while (true) {

                /*
                 * Evaluate script.
                 */
                val result =
                    suspendCancellableCoroutine<String?> { continuation ->

                        context.runtime.evaluateJavascript(script) { value ->

                            if (continuation.isActive) {

                                // The isActive check keeps a callback that arrives after
                                // cancellation from resuming a finished continuation.
                                continuation.resume(value)
                            }
                        }
                    }

                /*
                 * Element found.
                 */
                if (result == TRUE_LITERAL) {

                    return AutomationResult.Success(
                        "Element found: $selector"
                    )
                }

                /*
                 * Timeout check.
                 */
                val elapsed =
                    System.currentTimeMillis() - startTime

                // The check runs after an evaluation, so at least one attempt is always made, and
                // one may finish slightly past the timeout.
                if (elapsed >= timeout) {

                    break
                }

                /*
                 * Calculate remaining time.
                 */
                val remaining =
                    timeout - elapsed

                /*
                 * Final sleep may be shorter.
                 */
                val delayTime =
                    minOf(
                        interval,
                        remaining
                    )

                // Capping at the remaining time keeps the last sleep from overshooting; with
                // timeout 1000 and interval 250, at elapsed 900 the sleep is 100.
                delay(delayTime)
            }

            /*
             * Timeout reached.
             */
            AutomationResult.Failure(
                "Timed out after $timeout ms waiting for element: $selector"
            )

        } catch (
            cancellation: CancellationException
        ) {

            // Rethrown so cancellation of the calling coroutine still propagates instead of
            // turning into a Failure below.
            throw cancellation

        } catch (
            throwable: Throwable
        ) {

            AutomationResult.Failure(
                message =
                    throwable.message
                        ?: "Wait for element failed: $selector",

                cause = throwable
            )
        }
    }

    private companion object {

        private const val TRUE_LITERAL = "true"
    }
}
