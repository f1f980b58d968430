/*
 * Polls the page's document.readyState through JavaScript evaluation until it reads complete or
 * the timeout runs out, reporting Success or Failure instead of throwing. Non-positive settings
 * are rejected before any polling, and about:blank or pbx pages skip polling entirely. Each poll
 * bridges the callback-based evaluation into a suspending call.
 */
package com.zalrelia.browser.automation.actions.navigation

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Waits until the current page reports readyState = complete.
 */
class WaitPageLoadAction(
    private val timeout: Long = 30_000L,
    private val interval: Long = 100L
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        if (timeout <= 0L) {
            return AutomationResult.Failure("Page load timeout must be greater than zero.")
        }

        if (interval <= 0L) {
            return AutomationResult.Failure("Page load polling interval must be greater than zero.")
        }

        return try {
            val webView = context.runtime.currentWebView()
            val currentUrl = webView?.url?.trim().orEmpty()
            // These URLs count as already loaded, so the wait returns at once without evaluating
            // any script.
            if (currentUrl == "about:blank" || currentUrl.startsWith("pbx://")) {
                return AutomationResult.Success("Page load completed: $currentUrl")
            }

            val startedAt = System.currentTimeMillis()
            var readyState = evaluateReadyState(context)

            while (readyState != "complete") {
                val elapsed = System.currentTimeMillis() - startedAt
                if (elapsed >= timeout) {
                    return AutomationResult.Failure(
                        "Page load timeout after $timeout ms. readyState=$readyState"
                    )
                }

                // The pause is clipped to the time left: with timeout 30000, interval 100 and
                // 29950 ms elapsed, it waits 50 ms before the last poll.
                delay(interval.coerceAtMost(timeout - elapsed))
                readyState = evaluateReadyState(context)
            }

            AutomationResult.Success("Page load completed.")
        } catch (exception: Throwable) {
            AutomationResult.Failure(
                exception.message ?: "Wait for page load failed.",
                exception
            )
        }
    }

    private suspend fun evaluateReadyState(context: AutomationContext): String? {
        return suspendCancellableCoroutine { continuation ->
            context.runtime.evaluateJavascript("document.readyState") { value ->
                if (continuation.isActive) {
                    // Surrounding quotes are stripped and escaped quotes unescaped, so
                    // "\"complete\"" becomes complete. A null value resumes as null, which never
                    // equals complete, so the loop keeps polling.
                    continuation.resume(value?.removeSurrounding("\"")?.replace("\\\"", "\""))
                }
            }
        }
    }
}
