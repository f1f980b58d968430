package com.zalrelia.browser.automation.actions.interaction

import android.webkit.WebView
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Automation action that clicks a DOM element inside the active WebView.
 *
 * This action waits until the target element:
 * - exists
 * - becomes visible
 *
 * before performing the JavaScript click.
 */
class ClickAction(

    /**
     * CSS selector used to locate the target element.
     */
    private val selector: String,

    /**
     * Maximum amount of time, in milliseconds, allowed for the
     * element to appear and become clickable.
     */
    private val timeout: Long

) : AutomationAction {

    companion object {

        /**
         * Polling interval used while waiting for the target
         * element to become visible.
         */
        private const val CHECK_INTERVAL = 100L
    }

    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        /*
         * Resolve WebView
         */
        val webView =
            context.webView
                ?: return AutomationResult.Failure(
                    "WebView is not available."
                )

        /*
         * Escape selector for safe insertion into JavaScript string.
         */
        val escapedSelector =
            selector
                .replace("\\", "\\\\")
                .replace("'", "\\'")

        /*
         * Wait/Click loop
         */
        val result =
            try {

                // A timeout or a selector that never matches ends here as null rather than
                // throwing. A timeout of zero or less yields null at once, before any script runs.
                withTimeoutOrNull(
                    timeout
                ) {

                    // Gets the escaped selector, while error messages keep the raw one. Escaping
                    // backslashes before quotes keeps the added backslashes from being doubled, so
                    // a'b becomes a\'b inside the single-quoted JavaScript literal.
                    waitAndClick(
                        webView = webView,
                        selector = escapedSelector
                    )

                }

            } catch (
                cancellation: CancellationException
            ) {

                throw cancellation

            } catch (
                throwable: Throwable
            ) {

                return AutomationResult.Failure(
                    message =
                        throwable.message
                            ?: "Click action failed: $selector",

                    cause =
                        throwable
                )
            }

        /*
         * Timeout reached
         */
        if (result == null) {

            // A timeout reports success with the string "no_element", so callers must check the
            // output to tell it apart from a real click, which yields true.
            return AutomationResult.Success(
                data = "no_element"
            )
        }

        /*
         * JavaScript execution failed
         */
        if (result == "ERROR") {

            return AutomationResult.Failure(
                message =
                    "Failed to click element: $selector"
            )
        }

        /*
         * Successfully clicked
         */
        return if (result == "CLICKED") {

            AutomationResult.Success(
                data = true
            )

        } else {

            AutomationResult.Failure(
                message =
                    "Unexpected click result: $result"
            )
        }
    }

    /**
     * Repeatedly checks whether the target element is ready
     * and clicks it once it becomes interactable.
     */
    private suspend fun waitAndClick(
        webView: WebView,
        selector: String
    ): String {

        // The first check runs without a delay, so an element that is already ready is clicked at
        // once.
        var result =
            evaluateClick(
                webView = webView,
                selector = selector
            )

        /*
         * Continue re-checking until the element is clicked or
         * an unrecoverable error occurs.
         */
        while (

            result != "CLICKED"

            && result != "ERROR"

        ) {

            // Every result except CLICKED or ERROR keeps polling, and only the outer timeout stops
            // it. With a 1000 ms timeout that is at most about ten checks, fewer if each script
            // call takes time.
            delay(
                CHECK_INTERVAL
            )

            result =
                evaluateClick(
                    webView = webView,
                    selector = selector
                )
        }

        return result
    }

    /**
     * Executes a JavaScript routine that verifies:
     *
     * - element existence
     * - visibility
     * - element dimensions
     *
     * and performs the click only when the element is
     * considered interactable.
     */
    private suspend fun evaluateClick(
        webView: WebView,
        selector: String
    ): String {

        /**
         * JavaScript script injected into the active web page.
         */
        val script = """

            (() => {

                try {

                    /*
                     * Find element
                     */
                    const element =
                        document.querySelector(
                            '$selector'
                        );

                    /*
                     * Element does not exist
                     */
                    if (!element) {

                        return "NOT_FOUND";

                    }

                    /*
                     * Computed style
                     */
                    const style =
                        window.getComputedStyle(
                            element
                        );

                    /*
                     * Element hidden by CSS
                     */
                    if (
                        style.display === "none" ||
                        style.visibility === "hidden" ||
                        style.visibility === "collapse" ||
                        parseFloat(style.opacity) === 0
                    ) {

                        return "NOT_VISIBLE";

                    }

                    /*
                     * Element dimensions
                     */
                    const rect =
                        element.getBoundingClientRect();

                    if (
                        rect.width <= 0 ||
                        rect.height <= 0
                    ) {

                        return "NOT_VISIBLE";

                    }

                    /*
                     * Scroll the element into
                     * the visible viewport.
                     */
                    element.scrollIntoView({

                        behavior: "instant",

                        block: "center",

                        inline: "center"

                    });

                    /*
                     * Perform DOM click
                     */
                    element.click();

                    return "CLICKED";

                } catch (error) {

                    return "ERROR";

                }

            })()

        """.trimIndent()

        /*
         * Bridge asynchronous JavaScript callback
         * into a Kotlin coroutine.
         */
        return suspendCancellableCoroutine { continuation ->

            webView.post {

                // The wait may have been cancelled by the timeout before this posted block ran.
                // Skipping here keeps the script from clicking after the action has already
                // returned.
                if (!continuation.isActive) {

                    return@post
                }

                // evaluateJavascript has to be called on the WebView's UI thread, which is why it
                // goes through post.
                webView.evaluateJavascript(
                    script
                ) { result ->

                    if (!continuation.isActive) {

                        return@evaluateJavascript
                    }

                    // The result arrives JSON-encoded, so a returned string keeps its quotes:
                    // "\"CLICKED\"" becomes CLICKED. A null result counts as ERROR and ends the
                    // polling.
                    val cleanValue =

                        result
                            ?.removeSurrounding(
                                "\""
                            )
                            ?.replace(
                                "\\\"",
                                "\""
                            )

                            ?: "ERROR"

                    continuation.resume(
                        cleanValue
                    )
                }
            }
        }
    }
}
