/*
 * Fetches the outer HTML of the first element matching a CSS selector by evaluating a script in
 * the context runtime. The selector is escaped into a single-quoted literal, and the coroutine
 * suspends until the runtime callback delivers the result. A null result becomes a not-found
 * Failure; any other value is unquoted by decodeJavascriptString.
 */
package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONTokener

/**
 * Action responsável por obter HTML do elemento.
 */
class GetHtmlAction(

    /**
     * Selector CSS do elemento.
     */
    private val selector: String

) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            if (selector.isBlank()) {

                return AutomationResult.Failure(
                    message = "Get HTML selector cannot be empty."
                )
            }

            // Backslashes are escaped before single quotes, so the backslashes added for quotes
            // are not doubled again.
            val safeSelector =
                selector
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")

            val script = """
                (() => {

                    const element =
                        document.querySelector(
                            '$safeSelector'
                        );

                    if (!element) {
                        return null;
                    }

                    return element.outerHTML;

                })();
            """.trimIndent()

            val result =
                suspendCancellableCoroutine<String?> { continuation ->
                    context.runtime.evaluateJavascript(script) { value ->
                        if (continuation.isActive) {
                            // Resumed only while the coroutine is active, so a callback arriving
                            // after cancellation is ignored.
                            continuation.resume(value)
                        }
                    }
                }

            // Both no value and the text null mean the script found no element.
            if (result == null || result == "null") {

                return AutomationResult.Failure(
                    message = "Element not found: $selector"
                )
            }

            return AutomationResult.Success(
                data = decodeJavascriptString(result)
            )
        } catch (throwable: Throwable) {

            // Any thrown error becomes a Failure that keeps the throwable as cause. When the error
            // has no message, the fallback names the selector.
            AutomationResult.Failure(
                message =
                    throwable.message
                        ?: "Get HTML failed: $selector",

                cause = throwable
            )
        }
    }

    /**
     * Decodifica retorno JavaScript para a string real HTML.
     */
    private fun decodeJavascriptString(
        value: String
    ): String {

        return try {

            JSONTokener(value)
                .nextValue()
                .toString()
        } catch (_: Throwable) {

            // Used when parsing throws. It strips the outer quotes and undoes only the \" and \\
            // escapes.
            value
                .removeSurrounding("\"")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
        }
    }
}
