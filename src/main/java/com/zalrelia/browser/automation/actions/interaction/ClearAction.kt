/*
 * Clears the element matched by a CSS selector by running a JavaScript snippet in the page through
 * the context runtime, suspending until the evaluation callback returns the script's reply. The
 * script empties content-editable elements through textContent and elements with a value property
 * through the value setter found on their prototype, falling back to plain assignment, then fires
 * bubbling input and change events. A reply of null or false becomes a Success carrying a marker
 * message, and any other reply becomes Success(true). Cancellation is rethrown, and any other
 * throwable becomes a Failure.
 */
package com.zalrelia.browser.automation.actions.interaction

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Clears text from an input, textarea or content-editable element.
 *
 * Supports:
 *
 * - input
 * - textarea
 * - contenteditable
 *
 * @property selector CSS selector identifying the target element.
 */
class ClearAction(
    private val selector: String
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        // Backslashes are doubled before single quotes are escaped, so a selector such as a'b ends
        // up as a\'b inside the single-quoted JavaScript literal; in the reverse order the
        // backslash added before the quote would be doubled too, leaving the quote unescaped.
        return try {

            /*
             * Validate selector.
             */
            if (selector.isBlank()) {

                // A blank selector such as three spaces is rejected here, before any script
                // reaches the page.
                return AutomationResult.Failure(
                    "Clear selector cannot be empty."
                )
            }

            /*
             * Escape selector safely.
             */
            val escapedSelector =
                selector
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")

            /*
             * JavaScript to clear content.
             */
            val script =
                        """
                (() => {

                    const element =
                        document.querySelector(
                            '$escapedSelector'
                        );

                    if (!element) {
                        return false;
                    }

                    if (
                        element.isContentEditable
                    ) {

                        element.textContent = "";

                    } else if (
                        "value" in element
                    ) {

                        const prototype =
                            Object.getPrototypeOf(
                                element
                            );

                        const descriptor =
                            Object.getOwnPropertyDescriptor(
                                prototype,
                                "value"
                            );

                        if (
                            descriptor &&
                            descriptor.set
                        ) {

                            descriptor.set.call(
                                element,
                                ""
                            );

                        } else {

                            element.value = "";

                        }

                    } else {

                        element.textContent = "";

                    }


                    /*
                     * Notify frameworks and websites
                     * that the value changed.
                     */
                    element.dispatchEvent(
                        new Event(
                            "input",
                            {
                                bubbles: true
                            }
                        )
                    );

                    element.dispatchEvent(
                        new Event(
                            "change",
                            {
                                bubbles: true
                            }
                        )
                    );


                    return true;

                })();
                """.trimIndent()

            /*
             * Execute JavaScript.
             */
            val result =
                suspendCancellableCoroutine<String?> { continuation ->

                    context.runtime.evaluateJavascript(script) { value ->

                        if (continuation.isActive) {

                            // The callback resumes the coroutine only while it is still active, so
                            // a reply that arrives after cancellation is dropped rather than
                            // resuming a continuation that has already completed.
                            continuation.resume(value)
                        }
                    }
                }

            /*
             * Success is returned simply as true
             * when the element was cleared.
             *
             * Success is also returned, as
             * "no_element", when the selector
             * did not match any element.
             */
            if (
                result == null ||
                result == FALSE_LITERAL ||
                result == QUOTED_FALSE_LITERAL
            ) {

                // Three replies count as no match: null, the bare false literal, and the same text
                // wrapped in double quotes.
                return AutomationResult.Success(
                    NO_ELEMENT_MESSAGE
                )
            }

            // Every other reply, including "true", is reported as a successful clear.
            AutomationResult.Success(true)

        } catch (cancellation: CancellationException) {

            // Rethrowing keeps cancellation propagating; without this branch the Throwable catch
            // below would turn it into an ordinary Failure.
            throw cancellation

        } catch (throwable: Throwable) {

            // The throwable's own message is preferred, and when it is null the fallback names the
            // selector.
            AutomationResult.Failure(
                message =
                    throwable.message
                        ?: "Clear action failed: $selector",

                cause = throwable
            )
        }
    }

    private companion object {

        private const val FALSE_LITERAL = "false"

        /**
         * Matches the reply text "false" with its surrounding double quotes included, as opposed
         * to the bare literal above.
         */
        private const val QUOTED_FALSE_LITERAL = "\"false\""

        private const val NO_ELEMENT_MESSAGE = "no_element"
    }
}
