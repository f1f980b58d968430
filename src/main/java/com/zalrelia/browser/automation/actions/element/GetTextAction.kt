/*
 * Reads the innerText of the first element matching a CSS selector by evaluating a script in the
 * context runtime. The selector is escaped into a single-quoted literal, and the coroutine
 * suspends until the runtime callback delivers the result. A null result becomes a not-found
 * Failure; anything else is decoded from its JSON string form by decodeJavascriptString.
 */
package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONTokener

/**
 * Action responsável por obter texto visível de um elemento.
 *
 * Usa `innerText`.
 */
class GetTextAction(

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
                    message = "Get text selector cannot be empty."
                )
            }

            // Backslashes are escaped first and single quotes second, so a'b becomes a\'b inside
            // the script literal.
            val safeSelector =
                selector
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")

            // innerText ?? '' returns an empty string when innerText is null or undefined. This
            // keeps a matched element without text from looking like a missing element.
            val script = """
                (() => {

                    const element =
                        document.querySelector(
                            '$safeSelector'
                        );

                    if (!element) {
                        return null;
                    }

                    return element.innerText ?? '';

                })();
            """.trimIndent()

            val result =
                suspendCancellableCoroutine<String?> { continuation ->
                    context.runtime.evaluateJavascript(script) { value ->
                        if (continuation.isActive) {
                            // Resumed only while the coroutine is active, so a late callback after
                            // cancellation does nothing.
                            continuation.resume(value)
                        }
                    }
                }

            // Both no value and the text null mean the script returned null because nothing
            // matched.
            if (result == null || result == "null") {

                return AutomationResult.Failure(
                    message = "Element not found: $selector"
                )
            }

            return AutomationResult.Success(
                data = decodeJavascriptString(result)
            )
        } catch (throwable: Throwable) {

            // Any thrown error becomes a Failure carrying the throwable. When the error has no
            // message, the fallback names the selector.
            AutomationResult.Failure(
                message =
                    throwable.message
                        ?: "Get text failed: $selector",

                cause = throwable
            )
        }
    }

    /**
     * Decodifica retorno JavaScript para a string real.
     *
     * Exemplo:
     * "\"Minha Conta\""
     *
     * vira:
     * Minha Conta
     */
    private fun decodeJavascriptString(
        value: String
    ): String {

        return try {

            // JSONTokener reads the leading JSON value and decodes its escapes. For example,
            // "\"a\\nb\"" becomes a, a real newline, then b.
            JSONTokener(value)
                .nextValue()
                .toString()
        } catch (_: Throwable) {

            // Used when parsing throws. It removes the surrounding quotes and undoes only the \"
            // and \\ escapes, leaving any other escape as written.
            value
                .removeSurrounding("\"")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
        }
    }
}
