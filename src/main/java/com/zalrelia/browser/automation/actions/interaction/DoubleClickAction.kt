/*
 * Double-clicks the first element matching a CSS selector by measuring it inside the page and then
 * injecting two synthetic taps into the WebView. The inputs are validated and the WebView is
 * fetched first. A script scrolls the element into view and reports its centre and device pixel
 * ratio as JSON, and execute suspends until the runtime's callback delivers that JSON. The centre
 * is then scaled to view pixels. On the main thread, a down/up pair is dispatched, the action
 * waits the interval, and a second pair is dispatched. A missing element is reported as Success
 * "no_element", cancellation propagates, and any other error becomes a Failure.
 */
package com.zalrelia.browser.automation.actions.interaction

import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.text.isBlank
import kotlin.text.removeSurrounding
import kotlin.text.replace
import kotlin.text.trimIndent

/**
 * The selector is passed to document.querySelector, so only the first match is used. The interval
 * is in milliseconds between the two taps; zero is accepted and negative values are rejected in
 * execute.
 */
class DoubleClickAction(
    private val selector: String,
    private val interval: Long = 100
) : AutomationAction {

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        // Every error thrown below is caught and turned into a Failure, while the early returns
        // exit with their own results.
        return try {
            if (selector.isBlank()) {
                return AutomationResult.Failure(
                    "Double click selector cannot be empty."
                )
            }

            if (interval < 0L) {
                return AutomationResult.Failure(
                    "Double click interval cannot be negative."
                )
            }

            // Looked up before the script runs, so a missing WebView fails without scrolling the
            // page.
            val webView =
                context.runtime.currentWebView()
                    ?: return AutomationResult.Failure(
                        "Cannot double click: browser WebView is not available."
                    )

            // Backslashes must be doubled before quotes are escaped; otherwise the backslash added
            // in front of each quote would be doubled too. Example: a'b becomes a\'b inside the
            // single-quoted JS literal.
            val escapedSelector =
                selector
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")

            // The coordinates are viewport-relative CSS pixels of the element's centre. Example:
            // left 10 and width 100 give x 60. When devicePixelRatio is 0 or undefined, dpr falls
            // back to 1.
            val javascript =
                """
                (() => {

                    const element =
                        document.querySelector(
                            '$escapedSelector'
                        );

                    if (!element) {
                        return null;
                    }

                    element.scrollIntoView({
                        behavior: 'instant',
                        block: 'center',
                        inline: 'center'
                    });

                    const rect =
                        element.getBoundingClientRect();

                    return JSON.stringify({

                        x:
                            rect.left +
                            (rect.width / 2),

                        y:
                            rect.top +
                            (rect.height / 2),

                        dpr:
                            window.devicePixelRatio || 1

                    });

                })();
                """.trimIndent()

            // Suspends until the runtime calls back; the isActive check skips resuming a
            // continuation that is already cancelled or completed.
            val value =
                suspendCancellableCoroutine<String?> {
                    continuation ->

                    context.runtime.evaluateJavascript(
                        script = javascript,
                        callback = { result ->

                            if (continuation.isActive) {
                                continuation.resume(result)
                            }

                        }
                    )

                }

            // Both a Kotlin null and the text null count as no element found. This returns Success
            // rather than Failure, so callers must inspect the value.
            if (
                value == null ||
                value == "null"
            ) {
                return AutomationResult.Success(
                    "no_element"
                )
            }

            // The runtime hands back the stringified JSON as a quoted, escaped string
            val json =
                try {
                    // Strips the outer quotes, then unescapes quotes and backslashes. Example:
                    // "{\"x\":60}" becomes {"x":60}.
                    JSONObject(
                        value
                            .removeSurrounding("\"")
                            .replace("\\\"", "\"")
                            .replace("\\\\", "\\")
                    )

                } catch (throwable: Throwable) {

                    return AutomationResult.Failure(
                        message =
                            "Invalid element coordinates returned by browser runtime.",
                        cause = throwable
                    )

                }

            // optDouble returns NaN when x is absent or not numeric, and the check below turns
            // that into a Failure.
            val x =
                json.optDouble(
                    "x",
                    Double.NaN
                )

            val y =
                json.optDouble(
                    "y",
                    Double.NaN
                )

            // Unlike x and y, a missing dpr is not an error and defaults to 1.0, leaving the
            // coordinates unscaled.
            val dpr =
                json.optDouble(
                    "dpr",
                    1.0
                )

            if (
                x.isNaN() ||
                y.isNaN()
            ) {
                return AutomationResult.Failure(
                    "Invalid element coordinates for $selector"
                )
            }

            // CSS pixels to view pixels
            val screenX =
                (x * dpr).toFloat()

            // Example: centre y of 20 CSS px at dpr 2 gives 40f view pixels; the rect is
            // viewport-relative and read after the element is scrolled into view.
            val screenY =
                (y * dpr).toFloat()

            // Touch events are dispatched on the main thread; immediate runs the block in place
            // when the caller is already there.
            withContext(
                Dispatchers.Main.immediate
            ) {

                // One tap is a down and an up at the same point sharing downTime, so the WebView
                // sees them as one gesture. Each event is recycled in finally even if dispatch
                // throws.
                fun click(): Boolean {

                    val downTime =
                        SystemClock.uptimeMillis()

                    // The final 0 is the meta state, meaning no modifier keys.
                    val down =
                        MotionEvent.obtain(
                            downTime,
                            downTime,
                            MotionEvent.ACTION_DOWN,
                            screenX,
                            screenY,
                            0
                        )

                    try {
                        webView.dispatchTouchEvent(
                            down
                        )
                    } finally {
                        down.recycle()
                    }

                    val upTime =
                        SystemClock.uptimeMillis()

                    val up =
                        MotionEvent.obtain(
                            downTime,
                            upTime,
                            MotionEvent.ACTION_UP,
                            screenX,
                            screenY,
                            0
                        )

                    return try {
                        webView.dispatchTouchEvent(
                            up
                        )
                    } finally {
                        up.recycle()
                    }
                }

                click()

                // delay suspends rather than blocking the main thread between the two taps.
                delay(
                    interval
                )

                click()

            }

            // Reached after both taps, whatever the dispatch calls returned.
            AutomationResult.Success(
                true
            )

        } catch (cancellation: CancellationException) {

            // Rethrown so the catch-all below does not turn cancellation into a Failure.
            throw cancellation

        } catch (throwable: Throwable) {

            // When the throwable has no message, the selector is named in the fallback text
            // instead.
            AutomationResult.Failure(
                message =
                    throwable.message
                        ?: "Double click failed: $selector",
                cause =
                    throwable
            )

        }

    }

}
