/*
 * Outcome of a validation: either Valid, or Invalid carrying a text message.
 */
package com.zalrelia.browser.automation.builder.command

sealed class ValidationResult {
    data object Valid : ValidationResult()
    data class Invalid(val message: String) : ValidationResult()
}
