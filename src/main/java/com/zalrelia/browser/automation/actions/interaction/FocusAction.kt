/*
 * Moves keyboard focus to the first element matching a CSS selector by running a small script
 * through the runtime. The selector is escaped into a single-quoted literal, execute suspends
 * until the runtime's callback returns the script's result, and that text is mapped to a result.
 * Unlike the double click, no WebView lookup or coordinate handling is needed. Cancellation
 * propagates, and other errors become a Failure.
 */
package com.zalrelia.browser.automation.actions.interaction

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.text.isBlank
import kotlin.text.replace
import kotlin.text.trimIndent

/**
 * The selector is passed to document.querySelector, so only the first match is focused.
 */
class FocusAction(
    private val selector: String
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {
            if (selector.isBlank()) {
                return AutomationResult.Failure(
                    "Focus selector cannot be empty."
                )
            }

            // Backslashes are doubled before quotes are escaped, so each added backslash is not
            // doubled again.
            val escapedSelector =
                selector
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")

            // focus() has no effect on elements that cannot take focus, yet the script still
            // returns true once an element is found.
            val javascript =
                """
                (() => {

                    const element =
                        document.querySelector(
                            '$escapedSelector'
                        );

                    if (!element) {
                        return false;
                    }

                    element.focus();

                    return true;

                })();
                """.trimIndent()

            // Suspends until the callback fires; the isActive guard prevents resuming a
            // continuation that was already cancelled.
            val result =
                suspendCancellableCoroutine<String?> {
                    continuation ->

                    context.runtime.evaluateJavascript(
                        script = javascript,
                        callback = { value ->

                            if (continuation.isActive) {
                                continuation.resume(value)
                            }

                        }
                    )

                }

            // The script returns a JSON boolean, but a quoted "false" is also accepted in case the
            // runtime returns it as a string. A script that throws, as on an invalid selector,
            // comes back as the text null.
            if (
                result == null ||
                result == "null" ||
                result == "false" ||
                result == "\"false\""
            ) {
                // Not finding the element counts as Success "no_element"; any other value is
                // treated as focused.
                return AutomationResult.Success(
                    "no_element"
                )
            }

            // Any other result text, such as true, is reported as a successful focus.
            AutomationResult.Success(
                true
            )

        } catch (cancellation: CancellationException) {

            // Rethrown so cancellation is not reported as a Failure.
            throw cancellation

        } catch (throwable: Throwable) {

            // When the throwable has no message, the fallback names the selector.
            AutomationResult.Failure(
                message =
                    throwable.message
                        ?: "Focus action failed: $selector",
                cause =
                    throwable
            )

        }

    }

}
