/*
 * Scrolls the first element matching a CSS selector into view by running a script through the
 * context's runtime and waiting on its callback. The center flag chooses the vertical alignment.
 * Success is returned only when the script reports that it found the element. Cancellation is
 * rethrown, and any other error becomes a Failure.
 */
package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

class ScrollIntoViewAction(

    private val selector: String,

    private val center: Boolean = true

) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            if (selector.isBlank()) {

                return AutomationResult.Failure(
                    "Scroll into view selector cannot be empty."
                )

            }

            val escapedSelector = selector
                .replace("\\", "\\\\")
                .replace("'", "\\'")

            // When center is true the element is vertically centred; otherwise nearest scrolls
            // only as far as needed to bring it into view.
            val scrollBlock =
                if (center) {

                    "center"

                } else {

                    "nearest"

                }

            // The script returns false without scrolling when nothing matches. inline nearest
            // keeps horizontal scrolling to the minimum needed.
            val js = """
                (() => {

                    const element =
                        document.querySelector(
                            '${escapedSelector}'
                        );

                    if (!element) {
                        return false;
                    }

                    element.scrollIntoView({

                        behavior: "auto",

                        block: "$scrollBlock",

                        inline: "nearest"

                    });

                    return true;

                })();
                """.trimIndent()

            // Suspends until the callback fires; the isActive check ignores a callback that comes
            // after cancellation.
            val result = suspendCancellableCoroutine<String?> { continuation ->

                context.runtime.evaluateJavascript(js) { result ->

                    if (continuation.isActive) {

                        continuation.resume(result)

                    }

                }

            }

            // Both the bare true and the quoted "true" forms count as found; false, null or any
            // other value is reported as element not found.
            if (result != "true" && result != "\"true\"") {

                return AutomationResult.Failure(
                    "Element not found: $selector"
                )

            }

            AutomationResult.Success(
                "Element scrolled into view: $selector"
            )

        } catch (e: CancellationException) {

            // This catch must come before the Throwable catch, or coroutine cancellation would be
            // swallowed and returned as a Failure.
            throw e

        } catch (e: Throwable) {

            AutomationResult.Failure(

                e.message
                    ?: "Scroll into view failed: $selector",

                e

            )

        }

    }

}
