package com.zalrelia.browser.automation.actions.interaction

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * ============================================================================
 * FILE: SleepAction.kt
 *
 * PURPOSE:
 * Pauses automation execution for a configurable duration.
 *
 * EXPLANATION:
 * Some websites respond asynchronously.
 *
 * For example:
 *
 * 1. User clicks "Submit".
 * 2. Server request begins.
 * 3. Popup appears after 1 second.
 *
 * Without waiting:
 *
 * • ClickAction may arrive before popup exists.
 * • Animations may still be running.
 *
 * Adding a small delay allows such interfaces to stabilize.
 *
 * REAL HUMAN ACTION:
 *
 * A human pauses to read a page or wait for content to load.
 *
 * IMPORTANT KOTLIN CONCEPT:
 *
 * delay()
 *
 * This is a SUSPENDING delay.
 *
 * It does NOT:
 * • Freeze the entire application
 * • Freeze the UI
 * • Waste CPU resources
 *
 * Instead:
 *
 * 1. Current coroutine suspends.
 * 2. Other coroutines continue running.
 * 3. Timer expires.
 * 4. Current coroutine automatically resumes.
 *
 * MOST IMPORTANT JVM/ANDROID CONCEPT:
 *
 * THREAD.SLEEP() WOULD BE WRONG.
 *
 * DO NOT DO THIS:
 *
 * Thread.sleep(3000);
 *
 * Why?
 *
 * 1. Thread.sleep() blocks the current thread.
 * 2. If called on the main thread, the app freezes.
 * 3. UI cannot respond.
 * 4. Users may see ANR (Application Not Responding).
 *
 * CORRECT APPROACH:
 *
 * delay(3000)
 *
 * The coroutine suspends, but the thread remains available.
 *
 * EXAMPLE:
 *
 * SleepAction("3000")
 *     → suspends current automation coroutine for 3 seconds
 *
 * EDGE CASES HANDLED:
 *
 * • Empty value
 * • "0"
 * • Negative values
 * • Invalid numbers
 * • Division by zero
 *
 * ============================================================================
 */
class SleepAction(

    /**
     * Duration expression in milliseconds.
     *
     * Examples:
     *
     * "3000"
     *     → 3 seconds
     *
     * "500"
     *     → half second
     *
     * "1000+500"
     *     → 1.5 seconds
     *
     * "4000-1000"
     *     → 3 seconds
     */
    private val duration: String

) : AutomationAction {

    /**
     * The whole string is treated as a millisecond count or a single binary expression, evaluated
     * before suspending. Every outcome that does not throw is reported through the returned
     * result.
     */
    override suspend fun execute(
        context: AutomationContext
    ): AutomationResult {

        // The catch below is broad, but the CancellationException thrown when delay is cancelled
        // is rethrown first, so a cancelled run stops instead of going on.
        return try {

            /*
             * ==================================================
             * VALIDATION
             * ==================================================
             *
             * Empty input is not useful.
             */
            val normalizedDuration =
                duration.trim()

            // After trim, isBlank and isEmpty are equivalent. An all-whitespace input ends up here
            // rather than in the parser.
            if (normalizedDuration.isBlank()) {

                // An empty duration fails instead of counting as zero.
                return AutomationResult.Failure(
                    "Sleep duration cannot be empty."
                )

            }


            /*
             * ==================================================
             * NUMBER PARSING
             * ==================================================
             *
             * Supports:
             *
             * "3000"
             * "1500"
             * "-100" (invalid but handled safely)
             */
            val milliseconds =
                evaluateDuration(normalizedDuration)


            /*
             * Invalid duration
             */
            if (milliseconds == null) {

                // The original, untrimmed input is echoed in the message.
                return AutomationResult.Failure(
                    "Invalid sleep duration: $duration"
                )

            }


            /*
             * Negative durations make no sense.
             */
            if (milliseconds < 0) {

                // A zero duration passes this check, and the action then returns Success without
                // waiting. Negatives can come from a literal such as "-5" or from an expression
                // such as "100-500".
                return AutomationResult.Failure(
                    "Sleep duration cannot be negative."
                )

            }


            /*
             * ==================================================
             * SUSPEND EXECUTION
             * ==================================================
             *
             * This does NOT block the Android main thread.
             *
             * The coroutine suspends and resumes automatically
             * after the requested duration.
             */
            delay(milliseconds)


            /*
             * ==================================================
             * SUCCESS
             * ==================================================
             */
            AutomationResult.Success(
                "Slept for $milliseconds ms."
            )

        } catch (cancellation: CancellationException) {

            throw cancellation

        } catch (throwable: Throwable) {

            /*
             * ==================================================
             * FAIL-SAFE
             * ==================================================
             *
             * Protect automation from runtime failures.
             */
            AutomationResult.Failure(
                throwable.message
                    ?: "Sleep action failed.",
                throwable
            )

        }

    }


    /*
     * ======================================================
     * CALCULATOR HELPER
     * ======================================================
     */

    private fun evaluateDuration(

        expression: String

    ): Long? {

        /*
         * Direct integer support.
         */
        expression.toLongOrNull()?.let {
            // A plain integer, including a negative one, returns before the regex is tried, so
            // "-100" reaches the negativity check in execute.
            return it
        }

        /*
         * Basic arithmetic.
         */
        val regex =
            Regex("""^(-?\d+)\s*([+\-*/])\s*(-?\d+)$""")

        // Only one operator between two integers is accepted, with optional spaces around it.
        // "1000+500" and "2 * 750" both match, while "1+2+3" and "1.5*2" return null.
        val match =
            regex.matchEntire(expression)
                ?: return null

        // toLongOrNull rejects digit runs too large for a Long, so such input returns null instead
        // of throwing.
        val left =
            match.groupValues[1]
                .toLongOrNull()
                ?: return null

        val operator =
            match.groupValues[2]

        // The right operand may carry its own sign, so "100--50" parses as 100 - (-50) = 150.
        val right =
            match.groupValues[3]
                .toLongOrNull()
                ?: return null

        // The arithmetic itself is unchecked Long math and can wrap on overflow. Division
        // truncates toward zero, so "1000/3" gives 333.
        return when (operator) {

            "+" ->
                left + right

            "-" ->
                left - right

            "*" ->
                left * right

            "/" ->
                if (right == 0L) {
                    // Division by zero returns null, which execute reports as an invalid duration
                    // rather than an exception.
                    null
                } else {
                    left / right
                }

            else ->
                null
        }
    }

}
