/*
 * Simulates a touch drag inside the active WebView by combining JavaScript element inspection with
 * synthetic MotionEvents. execute checks the constructor values first. For the source it runs
 * prepareElement, which scrolls the element into view and checks it, then getElementInfo, which
 * reads centre, size, visibility and pixel ratio. It presses down at the source centre and waits,
 * then repeats both checks for the target. It finishes with evenly spaced moves and an up at the
 * target centre. Both script helpers go through evaluateJavascript and decodeJavascriptString and
 * parse the JSON they get back. Every early return after the press first sends an up at the start
 * point.
 */
package com.zalrelia.browser.automation.actions.interaction

import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Drags an element identified by [sourceSelector]
 * onto the element identified by [targetSelector].
 *
 * Each element is scrolled into the viewport if needed and must be
 * visible with a non-empty size before it is used.
 *
 * The drag is performed with Android touch events (down, a series of
 * moves, up) delivered directly to the active [WebView].
 */
class DragAction(
    private val sourceSelector: String,
    private val targetSelector: String,
    private val duration: Long = 1_500L,
    private val steps: Int = 30,
    private val initialHold: Long = 300L
) : AutomationAction {

    /**
     * Runs the whole gesture and maps each outcome to an AutomationResult. The order is fixed:
     * input checks, source inspection before the press, target inspection after the hold, then the
     * moves and the release.
     */
    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        return try {

            // The input checks run before the WebView is touched, so a rejected configuration
            // dispatches no event at all.
            if (sourceSelector.isBlank()) {

                return AutomationResult.Failure(
                    message = "Drag source selector cannot be empty."
                )
            }

            if (targetSelector.isBlank()) {

                return AutomationResult.Failure(
                    message = "Drag target selector cannot be empty."
                )
            }

            if (duration <= 0L) {

                return AutomationResult.Failure(
                    message = "Drag duration must be greater than zero."
                )
            }

            // steps is both the divisor in stepDelay and the repeat count for the moves, so it
            // must be positive; initialHold may be zero, which skips the hold.
            if (steps <= 0) {

                return AutomationResult.Failure(
                    message = "Drag steps must be greater than zero."
                )
            }

            if (initialHold < 0L) {

                return AutomationResult.Failure(
                    message = "Drag initial hold cannot be negative."
                )
            }

            // Fetched once, and the same WebView instance receives every event of the gesture,
            // including any early release.
            val webView =
                context.runtime.currentWebView()
                    ?: return AutomationResult.Failure(
                        message =
                            "Cannot drag: browser WebView is not available."
                    )

            // May scroll the page to bring the source into view; on failure its message is passed
            // through unchanged as the failure text.
            val sourcePreparation =
                prepareElement(
                    context = context,
                    selector = sourceSelector
                )

            if (!sourcePreparation.success) {

                return AutomationResult.Failure(
                    message = sourcePreparation.message
                )
            }

            // Measured after preparation so the coordinates reflect any scroll prepareElement
            // performed; null means the element was missing or the reply could not be parsed.
            val sourceElement =
                getElementInfo(
                    context = context,
                    selector = sourceSelector
                ) ?: return AutomationResult.Failure(
                    message =
                        "Cannot drag: source element could not be found."
                )

            if (!sourceElement.visible) {

                return AutomationResult.Failure(
                    message =
                        "Cannot drag: source element is not visible " +
                            "in viewport."
                )
            }

            if (
                sourceElement.width <= 0.0 ||
                sourceElement.height <= 0.0
            ) {

                return AutomationResult.Failure(
                    message =
                        "Cannot drag: source element has invalid " +
                            "dimensions."
                )
            }

            // getElementInfo reports CSS pixels while MotionEvent coordinates are view pixels, so
            // the centre is scaled by the page's devicePixelRatio; for example a centre at 120 CSS
            // px with a ratio of 2.5 becomes 300.
            val startX =
                (sourceElement.centerX *
                    sourceElement.devicePixelRatio).toFloat()

            val startY =
                (sourceElement.centerY *
                    sourceElement.devicePixelRatio).toFloat()

            // One downTime is shared by the down, every move and the up, which ties them into a
            // single gesture.
            val downTime =
                SystemClock.uptimeMillis()

            dispatchDown(
                webView = webView,
                downTime = downTime,
                x = startX,
                y = startY
            )

            // Hold the pointer down before the movement starts.
            if (initialHold > 0L) {

                // delay suspends without blocking, and the pointer stays pressed for the whole
                // hold because no up is sent until later.
                delay(initialHold)
            }

            // The target is prepared only after the press, so if it must be scrolled the page
            // moves while the pointer is down; the start coordinates captured above are not
            // recomputed.
            val targetPreparation =
                prepareElement(
                    context = context,
                    selector = targetSelector
                )

            if (!targetPreparation.success) {

                // Closes the gesture opened by dispatchDown at the point where it began, so the
                // WebView is not left with a pressed pointer when this action returns a failure.
                releasePointer(
                    webView = webView,
                    downTime = downTime,
                    x = startX,
                    y = startY
                )

                return AutomationResult.Failure(
                    message = targetPreparation.message
                )
            }

            // The run block lets this path release the pointer before returning from execute.
            val targetElement =
                getElementInfo(
                    context = context,
                    selector = targetSelector
                ) ?: run {

                    releasePointer(
                        webView = webView,
                        downTime = downTime,
                        x = startX,
                        y = startY
                    )

                    return AutomationResult.Failure(
                        message =
                            "Cannot drag: target element could not " +
                                "be found."
                    )
                }

            if (!targetElement.visible) {

                releasePointer(
                    webView = webView,
                    downTime = downTime,
                    x = startX,
                    y = startY
                )

                return AutomationResult.Failure(
                    message =
                        "Cannot drag: target element is not visible " +
                            "in viewport."
                )
            }

            if (
                targetElement.width <= 0.0 ||
                targetElement.height <= 0.0
            ) {

                releasePointer(
                    webView = webView,
                    downTime = downTime,
                    x = startX,
                    y = startY
                )

                return AutomationResult.Failure(
                    message =
                        "Cannot drag: target element has invalid " +
                            "dimensions."
                )
            }

            // Same CSS-to-view pixel scaling as the start point, using the ratio reported for the
            // target.
            val targetX =
                (targetElement.centerX *
                    targetElement.devicePixelRatio).toFloat()

            val targetY =
                (targetElement.centerY *
                    targetElement.devicePixelRatio).toFloat()

            // Per-step wait in milliseconds, truncated and kept at least 1. The defaults give 1500
            // / 30 = 50 ms. Duration 10 with 30 steps gives 0.33, which truncates to 0 and is
            // raised to 1, so the moves then take longer than duration.
            val stepDelay =
                (duration.toDouble() /
                    steps.toDouble())
                    .toLong()
                    .coerceAtLeast(1L)

            // All moves run inside one main-dispatcher block; delay inside it suspends the
            // coroutine rather than blocking the main thread.
            withContext(Dispatchers.Main.immediate) {

                // progress runs from 1/steps up to exactly 1, so the first move already leaves the
                // start point and the last lands on the target; with 30 steps index 0 gives 1/30
                // and index 29 gives 1.0.
                repeat(steps) { index ->

                    val progress =
                        (index + 1).toFloat() /
                            steps.toFloat()

                    val x =
                        startX +
                            ((targetX - startX) * progress)

                    val y =
                        startY +
                            ((targetY - startY) * progress)

                    // Each move carries its own current timestamp while keeping the shared
                    // downTime.
                    val eventTime =
                        SystemClock.uptimeMillis()

                    val move =
                        MotionEvent.obtain(
                            /* downTime = */ downTime,
                            /* eventTime = */ eventTime,
                            /* action = */
                            MotionEvent.ACTION_MOVE,
                            /* x = */ x,
                            /* y = */ y,
                            /* metaState = */ 0
                        )

                    // recycle sits in finally so the pooled event is returned even if dispatch
                    // throws.
                    try {

                        webView.dispatchTouchEvent(move)

                    } finally {

                        move.recycle()
                    }

                    // No wait follows the last move, so there are steps - 1 waits: 29 × 50 ms =
                    // 1450 ms with the defaults, plus dispatch time.
                    if (index + 1 < steps) {

                        delay(stepDelay)
                    }
                }
            }

            // The up is sent at the target centre, the same point the final move reached.
            val upTime =
                SystemClock.uptimeMillis()

            withContext(Dispatchers.Main.immediate) {

                val up =
                    MotionEvent.obtain(
                        /* downTime = */ downTime,
                        /* eventTime = */ upTime,
                        /* action = */
                        MotionEvent.ACTION_UP,
                        /* x = */ targetX,
                        /* y = */ targetY,
                        /* metaState = */ 0
                    )

                try {

                    webView.dispatchTouchEvent(up)

                } finally {

                    up.recycle()
                }
            }

            AutomationResult.Success(
                data =
                    "Dragged '$sourceSelector' to '$targetSelector'."
            )

        } catch (cancellation: CancellationException) {

            // Cancellation is rethrown so the caller's coroutine stops instead of the cancellation
            // being reported as an ordinary failure.
            throw cancellation

        } catch (throwable: Throwable) {

            // Any other exception becomes a Failure that keeps the throwable as its cause, using a
            // generic message when the exception has none.
            AutomationResult.Failure(
                message =
                    throwable.message
                        ?: "Drag action failed.",
                cause = throwable
            )
        }
    }

    /**
     * Runs a script on the first element matching selector. It scrolls the element to the viewport
     * centre only when it has no size or its centre lies outside the viewport, then measures again
     * and reports success, or failure with a reason.
     */
    private suspend fun prepareElement(
        context: AutomationContext,
        selector: String
    ): PreparationResult {

        // Backslashes are doubled before single quotes are escaped so the selector fits inside the
        // single-quoted JavaScript literal; the reverse order would double the backslashes added
        // for quotes. For example a'b becomes a\'b.
        val safeSelector =
            selector
                .replace("\\", "\\\\")
                .replace("'", "\\'")

        // An element counts as visible when it has positive width and height and its centre lies
        // within the viewport, edges included, even if part of its box is off screen; the viewport
        // size falls back to the document element's client size when the window reports 0.
        val script =
            """
            (() => {

                const element =
                    document.querySelector(
                        '$safeSelector'
                    );


                if (!element) {

                    return JSON.stringify({

                        success: false,

                        message:
                            'Element not found: $safeSelector'

                    });

                }


                function isVisible(element) {

                    const rect =
                        element.getBoundingClientRect();


                    const viewportWidth =
                        window.innerWidth ||
                        document.documentElement.clientWidth;


                    const viewportHeight =
                        window.innerHeight ||
                        document.documentElement.clientHeight;


                    const centerX =
                        rect.left +
                        (rect.width / 2);


                    const centerY =
                        rect.top +
                        (rect.height / 2);


                    return (

                        rect.width > 0 &&

                        rect.height > 0 &&

                        centerX >= 0 &&

                        centerX <= viewportWidth &&

                        centerY >= 0 &&

                        centerY <= viewportHeight

                    );

                }


                /*
                 * If the element is not currently usable,
                 * scroll it into the viewport.
                 */
                if (
                    !isVisible(element)
                ) {

                    element.scrollIntoView({

                        behavior: 'instant',

                        block: 'center',

                        inline: 'center'

                    });

                }


                /*
                 * Read the element again after scrolling.
                 */
                const rect =
                    element.getBoundingClientRect();


                const viewportWidth =
                    window.innerWidth ||
                    document.documentElement.clientWidth;


                const viewportHeight =
                    window.innerHeight ||
                    document.documentElement.clientHeight;


                const centerX =
                    rect.left +
                    (rect.width / 2);


                const centerY =
                    rect.top +
                    (rect.height / 2);


                const visible = (

                    rect.width > 0 &&

                    rect.height > 0 &&

                    centerX >= 0 &&

                    centerX <= viewportWidth &&

                    centerY >= 0 &&

                    centerY <= viewportHeight

                );


                return JSON.stringify({

                    success:
                        visible,

                    message:
                        visible
                            ? ''
                            : 'Element could not be brought into viewport: $safeSelector'

                });

            })();
            """.trimIndent()

        val result =
            evaluateJavascript(
                context = context,
                script = script
            )

        // A null callback value or the literal text null means the script produced no usable
        // value.
        if (
            result == null ||
            result == "null"
        ) {

            return PreparationResult(
                success = false,
                message =
                    "Could not inspect element: $selector"
            )
        }

        return try {

            // The script returns a JSON text string, which is expected to arrive quoted and
            // escaped, so it is unwrapped before JSONObject parses it.
            val decoded =
                decodeJavascriptString(result)

            val json =
                JSONObject(decoded)

            // Missing keys fall back to failure and a generic message, so a partial reply never
            // counts as success.
            PreparationResult(
                success =
                    json.optBoolean(
                        "success",
                        false
                    ),

                message =
                    json.optString(
                        "message",
                        "Element could not be prepared."
                    )
            )

        } catch (_: Throwable) {

            // Any decoding or parse error is reported as a failed preparation rather than thrown
            // to execute.
            PreparationResult(
                success = false,
                message =
                    "Invalid viewport response for: $selector"
            )
        }
    }

    /**
     * Reads the current bounding box of the first match without scrolling. It returns centre and
     * size in CSS pixels, the same visibility test as prepareElement, and the page's
     * devicePixelRatio (defaulting to 1), or null when nothing matches.
     */
    private suspend fun getElementInfo(
        context: AutomationContext,
        selector: String
    ): ElementInfo? {

        // Same escaping as prepareElement, for the same single-quoted literal.
        val safeSelector =
            selector
                .replace("\\", "\\\\")
                .replace("'", "\\'")

        val script =
            """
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


                const viewportWidth =
                    window.innerWidth ||
                    document.documentElement.clientWidth;


                const viewportHeight =
                    window.innerHeight ||
                    document.documentElement.clientHeight;


                const centerX =
                    rect.left +
                    (rect.width / 2);


                const centerY =
                    rect.top +
                    (rect.height / 2);


                const visible = (

                    rect.width > 0 &&

                    rect.height > 0 &&

                    centerX >= 0 &&

                    centerX <= viewportWidth &&

                    centerY >= 0 &&

                    centerY <= viewportHeight

                );


                return JSON.stringify({

                    centerX:
                        centerX,

                    centerY:
                        centerY,

                    width:
                        rect.width,

                    height:
                        rect.height,

                    visible:
                        visible,

                    dpr:
                        window.devicePixelRatio || 1

                });

            })();
            """.trimIndent()

        val result =
            evaluateJavascript(
                context = context,
                script = script
            )

        // A selector with no match makes the script return null, which lands here.
        if (
            result == null ||
            result == "null"
        ) {

            return null
        }

        return try {

            val decoded =
                decodeJavascriptString(result)

            val json =
                JSONObject(decoded)

            // Absent centre values become NaN and absent sizes become 0; execute rejects a zero
            // width or height.
            ElementInfo(
                centerX =
                    json.optDouble(
                        "centerX",
                        Double.NaN
                    ),

                centerY =
                    json.optDouble(
                        "centerY",
                        Double.NaN
                    ),

                width =
                    json.optDouble(
                        "width",
                        0.0
                    ),

                height =
                    json.optDouble(
                        "height",
                        0.0
                    ),

                visible =
                    json.optBoolean(
                        "visible",
                        false
                    ),

                devicePixelRatio =
                    json.optDouble(
                        "dpr",
                        1.0
                    )
            )

        } catch (_: Throwable) {

            // A reply that cannot be decoded or parsed is treated the same as a missing element,
            // so execute reports it as not found.
            null
        }
    }

    /**
     * Turns the callback-based runtime call into a suspending one. The callback resumes only while
     * the continuation is still active, so a value arriving after cancellation is dropped.
     */
    private suspend fun evaluateJavascript(
        context: AutomationContext,
        script: String
    ): String? {

        return suspendCancellableCoroutine { continuation ->

            context.runtime.evaluateJavascript(
                script = script
            ) { value ->

                if (continuation.isActive) {

                    continuation.resume(value)
                }
            }
        }
    }

    /**
     * Strips one pair of surrounding double quotes, then turns escaped quotes and escaped
     * backslashes back into plain ones; a reply of "{\"success\":true}" becomes {"success":true}.
     * Other escape sequences are left as they are.
     */
    private fun decodeJavascriptString(
        value: String
    ): String {

        return value
            .removeSurrounding("\"")
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
    }

    /**
     * Sends the press with eventTime equal to downTime, starting the gesture that the later moves
     * and up continue.
     */
    private suspend fun dispatchDown(
        webView: WebView,
        downTime: Long,
        x: Float,
        y: Float
    ) {

        withContext(Dispatchers.Main.immediate) {

            val down =
                MotionEvent.obtain(
                    /* downTime = */ downTime,
                    /* eventTime = */ downTime,
                    /* action = */
                    MotionEvent.ACTION_DOWN,
                    /* x = */ x,
                    /* y = */ y,
                    /* metaState = */ 0
                )

            try {

                webView.dispatchTouchEvent(down)

            } finally {

                down.recycle()
            }
        }
    }

    /**
     * Ends a gesture early with an up at the given point; the timestamp is read before switching
     * to the main dispatcher.
     */
    private suspend fun releasePointer(
        webView: WebView,
        downTime: Long,
        x: Float,
        y: Float
    ) {

        val upTime =
            SystemClock.uptimeMillis()

        withContext(Dispatchers.Main.immediate) {

            val up =
                MotionEvent.obtain(
                    /* downTime = */ downTime,
                    /* eventTime = */ upTime,
                    /* action = */
                    MotionEvent.ACTION_UP,
                    /* x = */ x,
                    /* y = */ y,
                    /* metaState = */ 0
                )

            try {

                webView.dispatchTouchEvent(up)

            } finally {

                up.recycle()
            }
        }
    }

    /**
     * success mirrors the script's final visibility test; the script sends an empty message on
     * success and a reason otherwise.
     */
    private data class PreparationResult(
        val success: Boolean,
        val message: String
    )

    /**
     * Geometry in CSS pixels as reported by getBoundingClientRect; execute multiplies the centre
     * by devicePixelRatio before dispatching events.
     */
    private data class ElementInfo(
        val centerX: Double,
        val centerY: Double,
        val width: Double,
        val height: Double,
        val visible: Boolean,
        val devicePixelRatio: Double
    )
}
