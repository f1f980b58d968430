/*
 * Reads one attribute from the first element that matches a CSS selector. The escaped selector and
 * attribute name are placed in a script that returns null when no element matches, and otherwise
 * the JSON text {exists, value}. The callback result is unwrapped from its JSON string form by
 * decodeJavascriptString and then parsed with JSONObject. A missing element produces Failure,
 * while a present element without the attribute produces Success(null).
 */
package com.zalrelia.browser.automation.actions.element

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.json.JSONTokener

class GetAttributeAction(private val selector: String, private val name: String) : AutomationAction {
    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            if (selector.isBlank()) return AutomationResult.Failure("Get attribute selector cannot be empty.")
            if (name.isBlank()) return AutomationResult.Failure("Attribute name cannot be empty.")
            val escapedSelector = escapeJsString(selector)
            val escapedAttribute = escapeJsString(name)
            val script = """
                (() => {

                    const element =
                        document.querySelector(
                            '$escapedSelector'
                        );

                    if (!element) {
                        return null;
                    }

                    const value =
                        element.getAttribute(
                            '$escapedAttribute'
                        );

                    return JSON.stringify({
                        exists: true,
                        value: value
                    });

                })();
                """.trimIndent()
            val result = suspendCancellableCoroutine<String?> { continuation ->
                context.runtime.evaluateJavascript(script) { value ->
                    if (continuation.isActive) {
                        continuation.resume(value)
                    }
                }
            }
            // A null result means the callback gave no value, and "null" means the script found no
            // element. Both cases are treated as not found.
            if (result == null || result == "null") return AutomationResult.Failure("Element not found: $selector")
            // The script's JSON text may come back wrapped as a quoted string literal, so it is
            // decoded to plain object text before parsing.
            val json = JSONObject(decodeJavascriptString(result))
            if (!json.optBoolean("exists", false)) return AutomationResult.Failure("Element not found: $selector")
            // getAttribute yields null for an absent attribute. Checking isNull first keeps that
            // as a Kotlin null instead of passing it to optString.
            val value = if (json.isNull("value")) null else json.optString("value", "")
            AutomationResult.Success(value)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            AutomationResult.Failure(throwable.message ?: "Get attribute failed: $selector", throwable)
        }
    }

    private fun escapeJsString(value: String): String = value.replace("\\", "\\\\").replace("'", "\\'")

    /**
     * nextValue unwraps a quoted literal such as "{\"exists\":true}" to {"exists":true}. If
     * parsing throws, the input is returned unchanged.
     */
    private fun decodeJavascriptString(value: String): String = runCatching { JSONTokener(value).nextValue().toString() }.getOrDefault(value)
}
