/*
 * Sets a named attribute on the first element matching a CSS selector to a given string by running
 * a script through the context's runtime. The selector, name and value each pass through
 * escapeJsString before being placed in single-quoted script literals. The script returns true
 * only when an element matched. A blank selector or name is rejected up front, cancellation is
 * rethrown, and other errors become a Failure.
 */
package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

class SetAttributeAction(

    private val selector: String,

    private val name: String,

    private val value: String

) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            if (selector.isBlank()) {

                return AutomationResult.Failure(
                    "Set attribute selector cannot be empty."
                )

            }

            // Only selector and name are checked; an empty value is allowed and sets the attribute
            // to an empty string.
            if (name.isBlank()) {

                return AutomationResult.Failure(
                    "Attribute name cannot be empty."
                )

            }

            // Line breaks are escaped as well as quotes, since a raw line break inside a
            // single-quoted script literal is a syntax error.
            val escapedSelector = escapeJsString(selector)

            val escapedName = escapeJsString(name)

            val escapedValue = escapeJsString(value)

            val js = """
                (() => {

                    const element =
                        document.querySelector(
                            '${escapedSelector}'
                        );

                    if (!element) {
                        return false;
                    }

                    element.setAttribute(
                        '${escapedName}',
                        '${escapedValue}'
                    );

                    return true;

                })();
                """.trimIndent()

            // Suspends until the runtime callback fires; the isActive check keeps a late callback
            // from resuming a cancelled continuation.
            val result = suspendCancellableCoroutine<String?> { continuation ->

                context.runtime.evaluateJavascript(js) { result ->

                    if (continuation.isActive) {

                        continuation.resume(result)

                    }

                }

            }

            // Only the exact bare text true counts as success; null or any other result is
            // reported as element not found.
            if (result != "true") {

                return AutomationResult.Failure(
                    "Element not found: $selector"
                )

            }

            AutomationResult.Success(
                "Attribute '$name' set successfully."
            )

        } catch (e: CancellationException) {

            // This catch is placed ahead of the Throwable catch so cancellation propagates instead
            // of turning into a Failure.
            throw e

        } catch (e: Throwable) {

            AutomationResult.Failure(

                e.message
                    ?: "Set attribute failed: $selector",

                e

            )

        }

    }

    /**
     * Backslashes are doubled first so the backslash added before each quote is not doubled again;
     * for example a'b becomes a\'b. Line breaks become \n and \r escapes.
     */
    private fun escapeJsString(
        value: String
    ): String {

        // Double quotes are left unchanged, so the output is only fit for single-quoted literals
        // like those in the script above.
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    }

}
