package com.zalrelia.browser.automation.engine

/**
 * Closed set of outcomes, so a `when` over a result must cover Success, Failure and Running;
 * Running carries no data.
 */
sealed class AutomationResult {

    /**
     * Represents a successful automation with optional result data.
     *
     * @param data optional result object
     */
    data class Success(
        val data: Any? = null
    ) : AutomationResult()


    /**
     * Represents a failed automation.
     *
     * @param message human readable error
     * @param cause optional throwable
     */
    data class Failure(
        val message: String,
        val cause: Throwable? = null
    ) : AutomationResult()


    /**
     * Represents running automation.
     */
    data object Running : AutomationResult()
}
