/*
 * Performs a long press on the first element matching a CSS selector by synthesizing a touch-down
 * and touch-up pair on the browser WebView. It first runs a script in the page that finds the
 * element and reports its center in CSS pixels along with the device pixel ratio. It then scales
 * that point to view pixels and dispatches the two events on the main thread with a delay between
 * them. Every outcome is returned as an AutomationResult rather than thrown.
 */
package com.zalrelia.browser.automation.actions.interaction

import android.os.SystemClock
import android.view.MotionEvent
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * duration is the time in milliseconds between the down and up events, and it must be positive.
 */
class LongPressAction(
    private val selector: String,
    private val duration: Long = 2000L
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            if (selector.isBlank()) {
                return AutomationResult.Failure(
                    "Long press selector cannot be empty."
                )
            }

            if (duration <= 0L) {
                return AutomationResult.Failure(
                    "Long press duration must be greater than zero."
                )
            }

            val webView =
                context.runtime.currentWebView()
                    ?: return AutomationResult.Failure(
                        "Cannot long press: browser WebView is not available."
                    )

            // Backslashes are escaped before single quotes so the selector stays intact inside the
            // single-quoted JavaScript literal; the reverse order would double the backslashes
            // added for the quotes.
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

                    const rect =
                        element.getBoundingClientRect();

                    return JSON.stringify({
                        x: rect.left + (rect.width / 2),
                        y: rect.top + (rect.height / 2),
                        dpr: window.devicePixelRatio || 1
                    });

                })();
                """.trimIndent()

            // Bridges the callback-based evaluation into this coroutine; the isActive check skips
            // resuming once the coroutine has been cancelled.
            val rawPayload =
                suspendCancellableCoroutine<String?> { continuation ->

                    context.runtime.evaluateJavascript(
                        script
                    ) { result ->

                        if (continuation.isActive) {
                            continuation.resume(result)
                        }
                    }
                }

            // A missing element is reported as a Success carrying "no_element", not as a Failure,
            // so callers must inspect the value.
            if (rawPayload == null || rawPayload == "null") {
                return AutomationResult.Success(
                    "no_element"
                )
            }

            // The runtime hands back the JSON text wrapped as a quoted, escaped string literal.
            val payload =
                try {

                    JSONObject(
                        rawPayload
                            .removeSurrounding("\"")
                            .replace("\\\"", "\"")
                            .replace("\\\\", "\\")
                    )

                } catch (error: Throwable) {

                    return AutomationResult.Failure(
                        "Invalid element coordinates returned by browser runtime.",
                        error
                    )
                }

            // The NaN defaults make a missing x or y detectable below, and dpr falls back to 1.0
            // so the coordinates pass through unscaled.
            val x = payload.optDouble("x", Double.NaN)
            val y = payload.optDouble("y", Double.NaN)
            val dpr = payload.optDouble("dpr", 1.0)

            if (x.isNaN() || y.isNaN()) {
                return AutomationResult.Failure(
                    "Invalid element coordinates for $selector"
                )
            }

            // Converts CSS pixels to view pixels: an element center at x=100 with dpr 2.5 becomes
            // 250f.
            val finalX = (x * dpr).toFloat()
            val finalY = (y * dpr).toFloat()

            withContext(Dispatchers.Main.immediate) {

                // Both events share this downTime, so the system treats them as one gesture that
                // lasts for the delay.
                val downTime =
                    SystemClock.uptimeMillis()

                val downEvent =
                    MotionEvent.obtain(
                        downTime,
                        downTime,
                        MotionEvent.ACTION_DOWN,
                        finalX,
                        finalY,
                        0
                    )

                try {
                    webView.dispatchTouchEvent(downEvent)
                } finally {
                    downEvent.recycle()
                }

                // The up event is sent in finally so the press is released even if the delay is
                // cancelled.
                try {
                    delay(duration)
                } finally {

                    val upEvent =
                        MotionEvent.obtain(
                            downTime,
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP,
                            finalX,
                            finalY,
                            0
                        )

                    try {
                        webView.dispatchTouchEvent(upEvent)
                    } finally {
                        upEvent.recycle()
                    }
                }
            }

            AutomationResult.Success(true)

        } catch (error: Throwable) {

            // Any throwable, cancellation included, becomes a Failure carrying the error's message
            // or a fallback that names the selector.
            AutomationResult.Failure(
                error.message
                    ?: "Long press failed: $selector",
                error
            )
        }
    }
}
