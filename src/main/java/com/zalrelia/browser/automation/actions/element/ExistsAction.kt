/*
 * Checks whether a CSS selector matches any element on the current page, and turns the answer into
 * an AutomationResult. The selector is escaped so it can sit inside a single-quoted JavaScript
 * string. The script then runs through context.runtime.evaluateJavascript, and the coroutine
 * suspends until that callback resumes it with the raw result text. Coroutine cancellation is
 * rethrown, and every other exception becomes a Failure.
 */
package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

class ExistsAction(private val selector: String) : AutomationAction {
    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            if (selector.isBlank()) {
                return AutomationResult.Failure("Exists selector cannot be empty.")
            }

            // Backslashes are doubled before quotes are escaped. Reversing the order would double
            // the backslash added in front of each quote. For example, a'b becomes a\'b.
            val escapedSelector =
                selector.replace("\\", "\\\\")
                    .replace("'", "\\'")

            val result =
                suspendCancellableCoroutine<String?> { continuation ->
                    val script =
                        """
                (() => {

                    return document.querySelector(
                        '$escapedSelector'
                    ) !== null;

                })();
                """.trimIndent()

                    // The continuation is resumed only while it is still active, so a callback
                    // that arrives after cancellation is dropped.
                    context.runtime.evaluateJavascript(script) { value ->
                        if (continuation.isActive) {
                            continuation.resume(value)
                        }
                    }
                }

            // Both a bare true and a quoted "true" count as a match. Any other value, including
            // null, is reported as a missing element.
            if (result == "true" || result == "\"true\"") {
                AutomationResult.Success("Element exists: $selector")
            } else {
                AutomationResult.Failure("Element does not exist: $selector")
            }
        } catch (cancellation: CancellationException) {
            // Rethrowing here keeps cancellation propagating instead of letting the Throwable
            // branch below turn it into a Failure.
            throw cancellation
        } catch (throwable: Throwable) {
            AutomationResult.Failure(
                throwable.message ?: "Exists check failed: $selector",
                throwable
            )
        }
    }
}
