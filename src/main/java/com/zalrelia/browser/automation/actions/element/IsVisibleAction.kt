/*
 * Checks whether the first element matching a CSS selector exists and is visible by running a
 * script through the context's runtime, suspending until its callback delivers the result. The
 * script returns a JSON string with exists and visible flags. The Kotlin side unwraps and parses
 * that string, then maps a missing or hidden element to Failure and a visible one to Success. Any
 * thrown error becomes a Failure.
 */
package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class IsVisibleAction(
    private val selector: String
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {

        return try {

            // A blank selector is rejected before any script is built or run.
            if (selector.isBlank()) {

                return AutomationResult.Failure(
                    "Is visible selector cannot be empty."
                )

            }

            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again; a'b becomes a\'b and fits inside the single-quoted
            // literal below.
            val escapedSelector = selector
                .replace("\\", "\\\\")
                .replace("'", "\\'")

            // The element counts as visible only if it has nonzero size, display is not none,
            // visibility is not hidden, and opacity is above zero, with a missing opacity read as
            // 1. It must also overlap the viewport; for example, an element whose top is 900 in an
            // 800-pixel-high viewport exists but is not visible.
            val js = """
                (() => {

                    const element =
                        document.querySelector(
                            '${escapedSelector}'
                        );


                    if (!element) {

                        return JSON.stringify({

                            exists: false,

                            visible: false

                        });

                    }


                    const rect =
                        element.getBoundingClientRect();


                    const style =
                        window.getComputedStyle(
                            element
                        );


                    const viewportWidth =
                        window.innerWidth ||
                        document.documentElement.clientWidth;


                    const viewportHeight =
                        window.innerHeight ||
                        document.documentElement.clientHeight;


                    const visible =

                        rect.width > 0 &&

                        rect.height > 0 &&

                        style.display !== 'none' &&

                        style.visibility !== 'hidden' &&

                        parseFloat(style.opacity || '1') > 0 &&

                        rect.right > 0 &&

                        rect.bottom > 0 &&

                        rect.left < viewportWidth &&

                        rect.top < viewportHeight;


                    return JSON.stringify({

                        exists: true,

                        visible: visible

                    });

                })();
                """.trimIndent()

            // Suspends until the runtime callback fires; the isActive check stops a callback that
            // arrives after cancellation from resuming the continuation.
            val result = suspendCancellableCoroutine<String?> { continuation ->

                context.runtime.evaluateJavascript(js) { result ->

                    if (continuation.isActive) {

                        continuation.resume(result)

                    }

                }

            }

            // A missing value or the literal text null gives a separate message, distinct from the
            // element not existing.
            if (result == null || result == "null") {

                return AutomationResult.Failure(
                    "Could not determine visibility: $selector"
                )

            }

            // The script result comes back as a quoted, escaped string; unwrap it before parsing.
            val cleanResult = result
                .removeSurrounding("\"")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")

            // Malformed text makes the JSONObject constructor throw, which the catch below turns
            // into a Failure.
            val json = JSONObject(cleanResult)

            // Missing keys default to false, so an object without exists is reported as a missing
            // element.
            val exists = json.optBoolean("exists", false)

            val visible = json.optBoolean("visible", false)


            // exists is tested before visible, so a missing element gets the does-not-exist
            // message rather than not-visible.
            when {

                !exists -> {

                    AutomationResult.Failure(
                        "Element does not exist: $selector"
                    )

                }

                !visible -> {

                    AutomationResult.Failure(
                        "Element is not visible: $selector"
                    )

                }

                else -> {

                    AutomationResult.Success(
                        "Element is visible: $selector"
                    )

                }

            }

        } catch (e: Throwable) {

            // The exception message is used when present; otherwise a fallback naming the selector
            // is used.
            AutomationResult.Failure(
                e.message ?: "Visibility check failed: $selector",
                e
            )

        }

    }

}
