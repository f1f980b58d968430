/*
 * Reads the viewport bounding box of the first element matching a CSS selector and returns it as a
 * JSON object string. The selector is escaped into a single-quoted script literal. The coroutine
 * suspends until the runtime callback delivers the script's result. A null result ends as a
 * not-found Failure; any other result has its outer quotes and escapes removed. Blank selectors
 * and thrown errors also end as Failure.
 */
package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Action responsável por obter a posição em runtime de um elemento no viewport.
 *
 * O retorno é JSON com x/y, largura, altura e centro DOM em CSS pixels.
 */
class GetElementLocationAction(
    private val selector: String
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {
        return try {
            // Checked before any script runs, so a blank selector never reaches the runtime.
            if (selector.isBlank()) {
                return AutomationResult.Failure(
                    "Get element location selector cannot be empty."
                )
            }

            // Backslashes are doubled before single quotes are escaped, because the other order
            // would double the backslash just added. With this order a'b becomes a\'b and stays
            // inside the quoted literal.
            val safeSelector = selector
                .replace("\\", "\\\\")
                .replace("'", "\\'")

            // For a rect with left 10 and width 100, the script reports centerX 60.
            // devicePixelRatio falls back to 1 when the window reports 0 or nothing.
            val script = """
                (() => {

                    const element =
                        document.querySelector(
                            '$safeSelector'
                        );


                    if (!element) {

                        return null;

                    }


                    const rect =
                        element.getBoundingClientRect();


                    return JSON.stringify({

                        x: rect.left,

                        y: rect.top,

                        width: rect.width,

                        height: rect.height,

                        centerX:
                            rect.left +
                            (rect.width / 2),

                        centerY:
                            rect.top +
                            (rect.height / 2),

                        right:
                            rect.right,

                        bottom:
                            rect.bottom,

                        devicePixelRatio:
                            window.devicePixelRatio || 1

                    });

                })();
                """.trimIndent()

            // The runtime answers through a callback, so this suspends until it fires. Resume is
            // skipped once the coroutine is no longer active, so a callback arriving after
            // cancellation is ignored.
            val result =
                suspendCancellableCoroutine<String?> { continuation ->
                    context.runtime.evaluateJavascript(script) { value ->
                        if (continuation.isActive) {
                            continuation.resume(value)
                        }
                    }
                }

            // Both no value and the text null mean the script returned null because nothing
            // matched.
            if (result == null || result == "null") {
                return AutomationResult.Failure(
                    "Element not found: $selector"
                )
            }

            // The payload comes back as a quoted string literal, so the outer quotes are dropped
            // and \" and \\ are unescaped. This leaves plain JSON such as {"x":10,...}.
            AutomationResult.Success(
                data = result
                    .removeSurrounding("\"")
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
            )
        } catch (throwable: Throwable) {
            // Any thrown error becomes a Failure that keeps the throwable as cause. When the error
            // has no message, the fallback names the selector.
            AutomationResult.Failure(
                message =
                    throwable.message
                        ?: "Get element location failed: $selector",

                cause = throwable
            )
        }
    }
}
