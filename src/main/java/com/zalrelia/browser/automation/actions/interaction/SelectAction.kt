package com.zalrelia.browser.automation.actions.interaction

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * ============================================================================
 * FILE: SelectAction.kt
 *
 * PURPOSE:
 * Selects an option inside a standard HTML <select> element.
 *
 * Supports both:
 *
 * <select>
 *     <option value="india">India</option>
 * </select>
 *
 * AND:
 *
 * <select>
 *     <option>India</option>
 * </select>
 *
 * EXPLANATION:
 * Dropdowns behave differently from buttons.
 *
 * Standard approach:
 *
 * element.value = "india";
 *
 * Setting the value alone does not notify listeners
 * that react to framework-generated events.
 *
 * Therefore we:
 *
 * 1. Find the <option> whose value OR visible text matches.
 * 2. Set element.value.
 * 3. Dispatch:
 *       input
 *       change
 *
 * REAL HUMAN ACTION:
 *
 * Human taps the dropdown and selects an option.
 *
 * EXAMPLE:
 *
 * SelectAction(
 *     selector = "#country-select",
 *     value = "india"
 * )
 *
 * or
 *
 * SelectAction(
 *     selector = "#country-select",
 *     value = "India"
 * )
 *
 * EDGE CASES HANDLED:
 *
 * • Element not found
 * • Element is not <select>
 * • Value/text not found
 * • JavaScript exceptions
 * • Frameworks that listen for events
 *
 * KEY JAVASCRIPT CONCEPTS:
 *
 * select.value = option.value;
 *
 * Some frameworks look at the select’s value directly.
 *
 * element.dispatchEvent(new Event("input", {bubbles:true}));
 * element.dispatchEvent(new Event("change", {bubbles:true}));
 *
 * Frameworks and validation listeners react to these events.
 *
 * ============================================================================
 */
class SelectAction(

    /**
     * CSS selector for the <select> element.
     */
    private val selector: String,

    /**
     * Either:
     *
     * 1. The option's value attribute.
     *
     * Example:
     * <option value="india">India</option>
     *
     * Value = "india"
     *
     * OR
     *
     * 2. The option's visible text.
     *
     * Example:
     * <option>India</option>
     *
     * Value = "India"
     */
    private val value: String

) : AutomationAction {

    /**
     * Runs one selection attempt and maps the script's status string to a result. Missing elements
     * and unmatched values are reported as Success with a "result" marker, so callers must inspect
     * that field rather than the result type to know whether anything was selected.
     */
    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        // Everything below, including the JavaScript round trip, sits inside this try so that any
        // thrown exception ends as a Failure instead of escaping the action.
        return try {

            /*
             * ==================================================
             * VALIDATION
             * ==================================================
             */
            if (selector.isBlank()) {
                // A blank selector is rejected before any script is built, so the page is never
                // queried with an empty selector.
                return AutomationResult.Failure(
                    "Select selector cannot be empty."
                )
            }

            // Only an empty value is rejected. A value of spaces passes, but it can match nothing,
            // because option values and texts are trimmed before comparison.
            if (value.isEmpty()) {
                return AutomationResult.Failure(
                    "Select value cannot be empty."
                )
            }

            /*
             * Escape selector and value for embedding into JavaScript.
             */
            val escapedSelector = selector
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")

            // Backslashes are escaped before quotes. Reversing the order would double the
            // backslash added in front of each quote. For example, a'b becomes a\'b inside the
            // single-quoted JavaScript literal. Line breaks become \n and \r escapes.
            val escapedValue = value
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")

            /*
             * ==================================================
             * ENHANCED DROPDOWN SELECTION JAVASCRIPT
             * ==================================================
             *
             * This script:
             *
             * 1. Locates the <select>.
             * 2. Finds an <option> where:
             *
             *    option.value === requestedValue
             *
             *    OR
             *
             *    trimmed option text === requestedValue
             *
             * 3. Updates select.value.
             * 4. Dispatches input and change events.
             * 5. Returns SELECTED / NO_VALUE / NO_ELEMENT /
             *    INVALID_ELEMENT / ERROR.
             */
            val javascript = """
                (() => {

                    try {

                        /*
                         * Find the select element.
                         */
                        const element =
                            document.querySelector(
                                '$escapedSelector'
                            );


                        /*
                         * ==================================================
                         * SELECTOR NOT FOUND
                         * ==================================================
                         */
                        if (!element) {

                            return "NO_ELEMENT";

                        }


                        /*
                         * SelectAction requires an
                         * HTML <select> element.
                         */
                        if (
                            element.tagName.toLowerCase()
                            !== "select"
                        ) {

                            return "INVALID_ELEMENT";

                        }


                        /*
                         * ==================================================
                         * FIND OPTION
                         * ==================================================
                         *
                         * We support both forms:
                         *
                         * 1.
                         *
                         * <option value="india">
                         *     India
                         * </option>
                         *
                         * 2.
                         *
                         * <option>
                         *     India
                         * </option>
                         *
                         * The requested value can therefore
                         * match either:
                         *
                         *     option.value
                         *
                         * OR
                         *
                         *     visible option text.
                         */
                        const requestedValue =
                            '$escapedValue';


                        const option =
                            Array.from(
                                element.options
                            ).find(
                                option => {

                                    const optionValue =
                                        option.value
                                            ?.trim();


                                    const optionText =
                                        option.textContent
                                            ?.trim();


                                    return (
                                        optionValue ===
                                            requestedValue
                                    ) ||
                                    (
                                        optionText ===
                                            requestedValue
                                    );

                                }
                            );


                        /*
                         * ==================================================
                         * VALUE NOT FOUND
                         * ==================================================
                         */
                        if (!option) {

                            return "NO_VALUE";

                        }


                        /*
                         * ==================================================
                         * SELECT OPTION
                         * ==================================================
                         */
                        element.value =
                            option.value;


                        /*
                         * Notify website/framework.
                         */
                        element.dispatchEvent(
                            new Event(
                                "input",
                                {
                                    bubbles: true
                                }
                            )
                        );


                        element.dispatchEvent(
                            new Event(
                                "change",
                                {
                                    bubbles: true
                                }
                            )
                        );


                        return "SELECTED";

                    } catch (error) {

                        return "ERROR";

                    }

                })();
                """.trimIndent()

            /*
             * ==================================================
             * EXECUTE JAVASCRIPT
             * ==================================================
             */
            val raw = suspendCancellableCoroutine<String?> { continuation ->

                context.runtime.evaluateJavascript(
                    javascript
                ) { response ->

                    if (continuation.isActive) {

                        // The isActive check keeps a late callback from resuming a continuation
                        // that was already cancelled.
                        continuation.resume(
                            response
                        )

                    }

                }

            }

            /*
             * Remove wrapping quotes if the JavaScript
             * engine returned a JSON string.
             */
            val response =
                raw?.removeSurrounding("\"")
                    ?.replace("\\\"", "\"")

            /*
             * ==================================================
             * CONVERT JAVASCRIPT RESPONSE
             * ==================================================
             */
            when (response) {

                /*
                 * ==================================================
                 * NO ELEMENT MATCHED
                 * ==================================================
                 */
                "NO_ELEMENT" -> {

                    // The selector matched nothing on the page, yet this counts as Success with
                    // result "no_element", so an optional dropdown does not abort the run.
                    AutomationResult.Success(
                        mapOf(
                            "result" to "no_element",
                            "selector" to selector,
                            "value" to value
                        )
                    )

                }


                /*
                 * ==================================================
                 * TARGET WAS NOT A SELECT
                 * ==================================================
                 */
                "INVALID_ELEMENT" -> {

                    // Unlike a missing element, a non-select target is treated as a hard Failure.
                    AutomationResult.Failure(
                        "Select target is not an HTML <select> element: $selector"
                    )

                }


                /*
                 * ==================================================
                 * VALUE COULD NOT BE MATCHED
                 * ==================================================
                 */
                "NO_VALUE" -> {

                    // No option matched by trimmed value or trimmed text. This is also reported as
                    // Success, with result "no_value", and the select's value is left unchanged.
                    AutomationResult.Success(
                        mapOf(
                            "result" to "no_value",
                            "selector" to selector,
                            "value" to value
                        )
                    )

                }


                /*
                 * ==================================================
                 * SUCCESSFUL SELECTION
                 * ==================================================
                 */
                "SELECTED" -> {

                    // "result" is the Boolean true here but a String in the other Success
                    // branches, so consumers must not assume a single type for it.
                    AutomationResult.Success(
                        mapOf(
                            "result" to true,
                            "selector" to selector,
                            "value" to value
                        )
                    )

                }


                /*
                 * ==================================================
                 * JAVASCRIPT ERROR
                 * ==================================================
                 */
                "ERROR" -> {

                    // The script caught an exception of its own, so no error detail is available
                    // beyond the selector.
                    AutomationResult.Failure(
                        "Failed to execute select operation for element: $selector"
                    )

                }


                /*
                 * ==================================================
                 * UNKNOWN RESPONSE
                 * ==================================================
                 */
                else -> {

                    // The raw response is reported, not the unquoted one, so the exact string the
                    // engine returned is visible. This also covers a null callback value.
                    AutomationResult.Failure(
                        "Unexpected select result: $raw"
                    )

                }

            }

        } catch (cancellation: CancellationException) {

            throw cancellation

        } catch (throwable: Throwable) {

            /*
             * ==================================================
             * FAIL-SAFE
             * ==================================================
             */
            AutomationResult.Failure(
                throwable.message
                    ?: "Select action failed: $selector",
                throwable
            )

        }

    }

}
