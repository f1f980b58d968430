/*
 * Simulates a pointer hover over the first element that matches a CSS selector. It does this by
 * running a script in the runtime's page that fires mouseover and then mouseenter at the element's
 * centre. The selector is escaped into a single-quoted script literal, and the script runs through
 * evaluateJavascript. The coroutine suspends until the callback hands back the script's result as
 * a string, and that string picks between the two Success forms. Thrown errors become a Failure,
 * while cancellation is passed on.
 */
package com.zalrelia.browser.automation.actions.interaction

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

class HoverAction(
    private val selector: String
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            // A blank selector such as "   " is rejected before any script runs; returning from
            // inside the try still yields this Failure.
            if (selector.isBlank()) {

                return AutomationResult.Failure(
                    "Hover selector cannot be empty."
                )
            }

            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled in turn; a'b\c becomes a\'b\\c inside the script's '...'
            // literal.
            val escapedSelector =
                selector
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")

            // Both events carry the rect centre as clientX and clientY; for a rect at left 10 with
            // width 100 that gives x = 60. mouseenter is sent with bubbles false, matching how
            // that DOM event behaves.
            val script = """
                (() => {

                    const element =
                        document.querySelector(
                            '$escapedSelector'
                        );

                    if (!element) {
                        return false;
                    }

                    const rect =
                        element.getBoundingClientRect();

                    const x =
                        rect.left +
                        (rect.width / 2);

                    const y =
                        rect.top +
                        (rect.height / 2);


                    /*
                     * mouseover
                     */
                    element.dispatchEvent(
                        new MouseEvent(
                            "mouseover",
                            {
                                bubbles: true,
                                cancelable: true,
                                clientX: x,
                                clientY: y,
                                view: window
                            }
                        )
                    );


                    /*
                     * mouseenter
                     */
                    element.dispatchEvent(
                        new MouseEvent(
                            "mouseenter",
                            {
                                bubbles: false,
                                cancelable: false,
                                clientX: x,
                                clientY: y,
                                view: window
                            }
                        )
                    );


                    return true;

                })();
                """.trimIndent()

            // The callback can arrive after the coroutine has been cancelled, so resume is called
            // only while the continuation is still active.
            val result =
                suspendCancellableCoroutine<String?> { continuation ->

                    context.runtime.evaluateJavascript(script) { value ->

                        if (continuation.isActive) {

                            continuation.resume(value)
                        }
                    }
                }

            // A missing element is a Success with "no_element", not a Failure. A null result, the
            // text null of a script that threw, or a quoted "false" counts the same way.
            if (result == null ||
                result == "null" ||
                result == "false" ||
                result == "\"false\""
            ) {

                return AutomationResult.Success("no_element")
            }

            // Any other result text, normally "true", counts as a hover whose events were
            // dispatched.
            AutomationResult.Success(true)

        } catch (cancellation: CancellationException) {

            // Cancellation is rethrown so the caller's coroutine stops, instead of the catch below
            // turning it into a Failure.
            throw cancellation

        } catch (throwable: Throwable) {

            // Other errors keep their cause; when the throwable has no message, the selector is
            // named in the text instead.
            AutomationResult.Failure(
                throwable.message
                    ?: "Hover action failed: $selector",
                throwable
            )
        }
    }
}
