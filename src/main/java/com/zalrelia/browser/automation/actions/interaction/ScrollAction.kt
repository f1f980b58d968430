/*
 * Scrolls either one element matched by a CSS selector or the whole page by a fixed x and y offset
 * through page JavaScript. A selector that is null or blank selects page scrolling. Otherwise the
 * script reports whether the element existed, and only that case can fail after the script runs.
 */
package com.zalrelia.browser.automation.actions.interaction

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ScrollAction(
    private val selector: String? = null,
    private val x: Int = 0,
    private val y: Int = 0
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            // Rejects a request that would move nothing, while an offset on just one axis is
            // allowed.
            if (
                x == 0 &&
                y == 0
            ) {
                return AutomationResult.Failure(
                    "Scroll amount cannot be zero."
                )
            }

            // Both scripts end with a boolean as their completion value; the page script's
            // trailing true supplies it because window.scrollBy itself returns undefined.
            val script =
                if (
                    !selector.isNullOrBlank()
                ) {

                    // Backslashes are escaped before single quotes so the quote escapes are not
                    // doubled inside the single-quoted literal.
                    val safeSelector =
                        selector
                            .replace("\\", "\\\\")
                            .replace("'", "\\'")

                    """
                    (() => {

                        const element =
                            document.querySelector(
                                '$safeSelector'
                            );

                        if (!element) {
                            return false;
                        }

                        element.scrollBy(
                            $x,
                            $y
                        );

                        return true;

                    })();
                    """.trimIndent()

                } else {

                    """
                    window.scrollBy(
                        $x,
                        $y
                    );
                    true;
                    """.trimIndent()
                }

            // Resumes with the raw evaluation result; the isActive check avoids resuming a
            // cancelled coroutine.
            val result =
                suspendCancellableCoroutine<String?> { continuation ->

                    context.runtime.evaluateJavascript(script) { value ->

                        if (continuation.isActive) {
                            continuation.resume(value)
                        }
                    }
                }

            if (!selector.isNullOrBlank()) {

                // The false result is accepted both as a bare literal and as a quoted string.
                val failed =
                    result == "false" ||
                            result == "\"false\""

                if (failed) {
                    return AutomationResult.Failure(
                        "Cannot scroll: element not found: $selector"
                    )
                }
            }

            AutomationResult.Success(
                if (!selector.isNullOrBlank()) {
                    "Scrolled element '$selector': x=$x, y=$y"
                } else {
                    "Scrolled page: x=$x, y=$y"
                }
            )

        } catch (error: Throwable) {

            // Any thrown error, including cancellation, is turned into a Failure.
            AutomationResult.Failure(
                error.message
                    ?: "Scroll action failed.",
                error
            )
        }
    }
}
