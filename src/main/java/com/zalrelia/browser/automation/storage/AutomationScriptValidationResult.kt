/*
 * Holds the error and warning messages from validating an automation script package. Validity and
 * the ability to build depend only on the errors list, so warnings never block a build.
 * diagnostics() turns both lists into numbered text.
 */
package com.zalrelia.browser.automation.storage

data class AutomationScriptValidationResult(
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList()
) {
    val isValid: Boolean
        get() = errors.isEmpty()

    val hasWarnings: Boolean
        get() = warnings.isNotEmpty()

    val canBuild: Boolean
        get() = isValid

    fun diagnostics(): String {
        val output = StringBuilder()

        if (errors.isNotEmpty()) {
            output.append("ERRORS:\n")

            errors.forEachIndexed { index, message ->
                output.append("${index + 1}. $message\n")
            }
        }

        if (warnings.isNotEmpty()) {
            if (output.isNotEmpty()) {
                output.append("\n")
            }

            output.append("WARNINGS:\n")

            warnings.forEachIndexed { index, message ->
                output.append("${index + 1}. $message\n")
            }
        }

        if (output.isEmpty()) {
            output.append("Package validation successful.")
        }

        // Each message ends in a newline, so trimEnd drops the last one: one error "x" and no
        // warnings gives "ERRORS:\n1. x".
        return output.toString().trimEnd()
    }
}
