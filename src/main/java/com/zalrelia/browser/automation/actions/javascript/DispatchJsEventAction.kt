/*
 * Builds a small script that finds the first element matching a CSS selector and dispatches a
 * bubbling, cancelable Event of the given name on it. The script runs through the context's
 * runtime, and the action suspends until the runtime's callback delivers a value. Both inputs are
 * checked for blank before any script is built, and each is escaped before it goes into a
 * single-quoted JS literal. An absent result becomes Failure and any other result becomes a
 * Success message; thrown errors become Failure, except cancellation, which is rethrown.
 */
package com.zalrelia.browser.automation.actions.javascript

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Dispatches a DOM event using JavaScript.
 *
 * Examples:
 * - input
 * - change
 * - click
 * - submit
 */
class DispatchJsEventAction(
    private val selector: String,
    private val event: String
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            if (selector.isBlank()) {

                return AutomationResult.Failure(
                    message = "Event selector cannot be empty."
                )

            }

            if (event.isBlank()) {

                return AutomationResult.Failure(
                    message = "Event name cannot be empty."
                )

            }

            // Escaping keeps a quote inside a selector such as a[title='x'] from ending the
            // literal early.
            val escapedSelector =
                escapeJsString(selector)

            val escapedEvent =
                escapeJsString(event)

            // Running the arrow function at once lets the script use return, and keeps element and
            // eventObject out of the page's global scope.
            val script =
                """
                (() => {

                    const element =
                        document.querySelector(
                            '$escapedSelector'
                        );

                    if (!element) {
                        return null;
                    }

                    const eventObject =
                        new Event(
                            '$escapedEvent',
                            {
                                bubbles: true,
                                cancelable: true
                            }
                        );

                    return element.dispatchEvent(
                        eventObject
                    );

                })();
                """.trimIndent()

            // Bridges the callback API into this coroutine; the isActive check drops a callback
            // that arrives after the coroutine was cancelled.
            val result =
                suspendCancellableCoroutine<String?> { continuation ->

                    context.runtime.evaluateJavascript(
                        script = script,
                        callback = { value ->

                            if (continuation.isActive) {
                                continuation.resume(value)
                            }

                        }
                    )

                }

            // The script returns null when the element is missing, which fails here like a null
            // result; false means a listener cancelled the event, which still counts as
            // dispatched.
            if (
                result == null ||
                result == "null"
            ) {

                return AutomationResult.Failure(
                    message =
                        "Event dispatch returned no result."
                )

            }

            AutomationResult.Success(
                data = "Event '$event' dispatched on '$selector'."
            )

        } catch (cancellation: CancellationException) {

            // Rethrown first, because the Throwable clause below would otherwise turn cancellation
            // into an ordinary Failure.
            throw cancellation

        } catch (throwable: Throwable) {

            AutomationResult.Failure(
                message = throwable.message
                    ?: "JavaScript event dispatch failed.",
                cause = throwable
            )

        }

    }

    /**
     * Backslashes must be doubled before quotes are escaped, or the backslash added for a quote
     * would be doubled too: a'b gives a\'b, and a\b gives a\\b.
     */
    private fun escapeJsString(value: String): String {

        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")

    }

}
