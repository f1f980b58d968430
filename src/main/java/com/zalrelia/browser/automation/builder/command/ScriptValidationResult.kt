package com.zalrelia.browser.automation.builder.command

/**
 * Outcome of validating a whole script; Invalid lists every error with the index of its command.
 */
sealed class ScriptValidationResult {
    data object Valid : ScriptValidationResult()
    /**
     * The errors arrive sorted by command index from validateScript.
     */
    data class Invalid(val errors: List<CommandValidationError>) : ScriptValidationResult()
}
