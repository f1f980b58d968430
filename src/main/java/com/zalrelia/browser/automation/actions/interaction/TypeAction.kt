/*
 * Fills a form field in the page shown by a WebView by running one JavaScript snippet again and
 * again until it reports a final status or the caller's timeout runs out. execute quotes the
 * selector and text as JSON string literals. waitAndType then calls evaluateType, and waits
 * CHECK_INTERVAL milliseconds between calls while the element is missing, hidden or not focusable.
 * evaluateType posts the script to the WebView's thread and suspends until the script's callback
 * returns a status string. waitAndType stores each status in lastStatus, and execute reads it
 * after a timeout before mapping the outcome to Success or Failure.
 */
package com.zalrelia.browser.automation.actions.interaction

import android.webkit.WebView
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlin.text.trimIndent
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Automation action that sets the value of the element matching a selector.
 *
 * On success the typed text is returned; a missing or hidden element,
 * or a timeout, yields "no_element".
 */
class TypeAction(
    private val selector: String,
    private val text: String,
    private val timeout: Long
) : AutomationAction {

    // The status of the latest attempt, so a timeout after focusing kept failing is told apart.
    private var lastStatus: String? = null

    /**
     * Type text into element matching selector.
     */
    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        // Without a WebView the action fails at once and no polling or timeout takes place.
        val webView =
            context.webView
                ?: return AutomationResult.Failure(
                    "WebView is not available."
                )

        // A JSON string literal is also a valid JavaScript string literal. The selector and text
        // are therefore placed into the script as quoted data, and quotes or backslashes in them
        // cannot end the literal early.
        val quotedSelector =
            JSONObject.quote(selector)

        val quotedText =
            JSONObject.quote(text)

        // withTimeoutOrNull cancels waitAndType when the timeout runs out, either inside its delay
        // or while evaluateType is suspended, and then yields null. For example, with a timeout of
        // 1000 ms and an element that never appears, the script runs roughly every 100 ms plus its
        // own evaluation time before null comes back.
        val result =
            withTimeoutOrNull(timeout) {

                waitAndType(
                    webView = webView,
                    selector = quotedSelector,
                    text = quotedText
                )

            }

        // waitAndType only ever returns TYPED, TYPE_FAILED or ERROR, so the retry statuses can
        // reach this when only through lastStatus after a timeout. takeIf keeps lastStatus only
        // when it is NOT_FOCUSED. For example, a timeout with lastStatus NO_ELEMENT gives null
        // here, while a timeout with lastStatus NOT_FOCUSED selects the NOT_FOCUSED branch.
        return when (result ?: lastStatus.takeIf { it == "NOT_FOCUSED" }) {

            // A timeout (null) counts the same as an element that never appeared or stayed hidden,
            // unless the last attempt found the element but could not focus it. It is reported as
            // Success with "no_element", not as Failure.
            null,
            "NO_ELEMENT",
            "NOT_VISIBLE" -> {

                // The fixed string no_element goes back as the success value in place of the typed
                // text.
                AutomationResult.Success(
                    "no_element"
                )

            }

            "NOT_FOCUSED" -> {

                // The element was found and visible but never became document.activeElement before
                // the timeout.
                AutomationResult.Failure(
                    "Unable to focus element: $selector"
                )

            }

            "TYPE_FAILED" -> {

                // Focus and the value setter both worked, but the element's value read back
                // different from the text.
                AutomationResult.Failure(
                    "Element value could not be set: $selector"
                )

            }

            "ERROR" -> {

                // The script threw, or the WebView returned a status string that waitAndType does
                // not recognise.
                AutomationResult.Failure(
                    "Failed to type into element: $selector"
                )

            }

            "TYPED" -> {

                // This returns the original text, not the JSON-quoted form that was sent to the
                // script.
                AutomationResult.Success(
                    text
                )

            }

            else -> {

                AutomationResult.Failure(
                    "Unexpected type result: $result"
                )

            }

        }

    }


    /**
     * Receives the selector and text already JSON-quoted, and returns only terminal statuses.
     */
    private suspend fun waitAndType(
        webView: WebView,
        selector: String,
        text: String
    ): String {

        // The loop has no exit condition of its own. For retry statuses it ends only when the
        // surrounding withTimeoutOrNull cancels it.
        while (true) {

            val result =
                evaluateType(
                    webView = webView,
                    selector = selector,
                    text = text
                )

            // The status is stored before the delay, so a cancellation during that wait still
            // leaves the latest attempt's outcome for execute to read.
            lastStatus = result

            when (result) {

                "NO_ELEMENT",
                "NOT_VISIBLE",
                "NOT_FOCUSED" -> {

                    // delay is cancellable, which lets the timeout stop the wait between attempts.
                    delay(CHECK_INTERVAL)

                }

                "TYPED",
                "TYPE_FAILED",
                "ERROR" -> {

                    return result

                }

                else -> {

                    // Any unexpected string is folded into ERROR, so execute sees only known
                    // statuses.
                    return "ERROR"

                }

            }

        }

    }


    private suspend fun evaluateType(
        webView: WebView,
        selector: String,
        text: String
    ): String {

        // The script checks the page in a fixed order: it finds the element, scrolls it to the
        // centre, rejects it if computed style hides it or its opacity is 0, and rejects a
        // zero-sized box. After that it focuses the element and checks that it is the active
        // element. It then sets the value through the setter on the element's own prototype, or by
        // plain assignment if that prototype has no own value setter. Finally it fires bubbling
        // input and change events and compares the final value with the text. Any exception
        // becomes ERROR.
        val javascript =
            """

            (() => {

                try {

                    /*
                     * ==================================================
                     * 1. FIND ELEMENT
                     * ==================================================
                     */

                    const element =
                        document.querySelector(
                            $selector
                        );


                    if (!element) {

                        return "NO_ELEMENT";

                    }


                    /*
                     * ==================================================
                     * 2. SCROLL INTO VIEWPORT
                     * ==================================================
                     */

                    element.scrollIntoView({

                        behavior: "instant",

                        block: "center",

                        inline: "center"

                    });


                    /*
                     * ==================================================
                     * 3. CHECK VISIBILITY
                     * ==================================================
                     */

                    const style =
                        window.getComputedStyle(
                            element
                        );


                    if (
                        style.display === "none" ||
                        style.visibility === "hidden" ||
                        style.visibility === "collapse" ||
                        parseFloat(style.opacity) === 0
                    ) {

                        return "NOT_VISIBLE";

                    }


                    /*
                     * ==================================================
                     * 4. CHECK DIMENSIONS
                     * ==================================================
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
                     * ==================================================
                     * 5. FOCUS ELEMENT
                     * ==================================================
                     */

                    element.focus();


                    /*
                     * ==================================================
                     * 6. VERIFY ACTIVE ELEMENT
                     * ==================================================
                     */

                    if (
                        document.activeElement !== element
                    ) {

                        return "NOT_FOCUSED";

                    }


                    /*
                     * ==================================================
                     * 7. SET VALUE
                     * ==================================================
                     *
                     * Use the native value setter when available.
                     *
                     * This is important for modern websites and
                     * JavaScript frameworks.
                     */

                    const prototype =
                        Object.getPrototypeOf(
                            element
                        );


                    const descriptor =
                        Object.getOwnPropertyDescriptor(
                            prototype,
                            "value"
                        );


                    if (
                        descriptor &&
                        descriptor.set
                    ) {

                        descriptor.set.call(

                            element,

                            $text

                        );

                    } else {

                        element.value = $text;

                    }


                    /*
                     * ==================================================
                     * 8. INPUT EVENT
                     * ==================================================
                     */

                    element.dispatchEvent(

                        new Event(

                            "input",

                            {
                                bubbles: true
                            }

                        )

                    );


                    /*
                     * ==================================================
                     * 9. CHANGE EVENT
                     * ==================================================
                     */

                    element.dispatchEvent(

                        new Event(

                            "change",

                            {
                                bubbles: true
                            }

                        )

                    );


                    /*
                     * ==================================================
                     * 10. VERIFY FINAL VALUE
                     * ==================================================
                     */

                    if (
                        element.value !== $text
                    ) {

                        return "TYPE_FAILED";

                    }


                    /*
                     * ==================================================
                     * SUCCESS
                     * ==================================================
                     */

                    return "TYPED";


                } catch (error) {

                    /*
                     * JavaScript/runtime error.
                     */

                    return "ERROR";

                }

            })()

            """.trimIndent()

        // This joins the WebView's callback API to the coroutine. The continuation is resumed at
        // most once, from the evaluateJavascript callback.
        return suspendCancellableCoroutine { continuation ->

            webView.post {

                // If the coroutine was cancelled before the posted block ran, the script is not
                // started at all.
                if (!continuation.isActive) {

                    return@post

                }

                // evaluateJavascript is called inside post, so it runs on the WebView's thread
                // even though execute may be suspended on another one.
                webView.evaluateJavascript(
                    javascript
                ) { value ->

                    if (!continuation.isActive) {

                        // A cancelled continuation must not be resumed, so a result that arrives
                        // late is dropped here.
                        return@evaluateJavascript

                    }

                    // evaluateJavascript reports a JavaScript string as JSON text. For example,
                    // the callback value "TYPED" with surrounding quotes becomes TYPED here, and a
                    // null value becomes ERROR.
                    val result =
                        value
                            ?.removeSurrounding("\"")
                            ?.replace("\\\"", "\"")
                            ?: "ERROR"

                    continuation.resume(result)

                }

            }

        }

    }


    /**
     * CHECK_INTERVAL is in milliseconds, because delay takes its argument in milliseconds.
     */
    private companion object {

        /**
         * Element polling interval.
         */
        const val CHECK_INTERVAL = 100L

    }

}
