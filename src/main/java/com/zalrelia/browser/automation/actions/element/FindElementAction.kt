/*
 * Reports whether a CSS selector matches an element on the current page; it returns only a found
 * or not-found result, never the element itself. The selector is escaped and placed in a
 * JavaScript snippet that compares querySelector's result with null. The coroutine suspends until
 * the evaluateJavascript callback delivers the result text. A true result gives Success, and
 * anything else gives Failure; cancellation is rethrown rather than reported.
 */
package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

class FindElementAction(private val selector: String) : AutomationAction {
    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            if (selector.isBlank()) {
                return AutomationResult.Failure("Find element selector cannot be empty.")
            }

            // Doubling backslashes first, then escaping single quotes, keeps the selector a valid
            // single-quoted JavaScript literal. For example, a\b'c becomes a\\b\'c.
            val escapedSelector =
                selector.replace("\\", "\\\\")
                    .replace("'", "\\'")

            val result =
                suspendCancellableCoroutine<String?> { continuation ->
                    val script =
                        """
                (() => {

                    const element =
                        document.querySelector(
                            '$escapedSelector'
                        );

                    return element !== null;

                })();
                """.trimIndent()

                    // The isActive guard stops a late callback from resuming a coroutine that has
                    // already been cancelled.
                    context.runtime.evaluateJavascript(script) { value ->
                        if (continuation.isActive) {
                            continuation.resume(value)
                        }
                    }
                }

            // The evaluator may return the boolean either bare or JSON-quoted, so both forms are
            // accepted. A null or "false" result falls through to Failure.
            if (result == "true" || result == "\"true\"") {
                AutomationResult.Success("Element found: $selector")
            } else {
                AutomationResult.Failure("Element not found: $selector")
            }
        } catch (cancellation: CancellationException) {
            // This rethrow must stay ahead of the Throwable catch, or cancellation would be
            // swallowed as an ordinary failure.
            throw cancellation
        } catch (throwable: Throwable) {
            // If the exception has no message, a selector-specific text is used instead, and the
            // cause is kept.
            AutomationResult.Failure(
                throwable.message ?: "Find element failed: $selector",
                throwable
            )
        }
    }
}
