/*
 * Checks script commands against the definitions returned by CommandRegistry.allForPicker().
 * validate checks one command's type and properties. validateScript runs validate on every command
 * and also pairs block starts with their ends, tracking each kind's open starts as a list of
 * indices. It collects every error instead of stopping at the first, then returns them sorted by
 * command index.
 */
package com.zalrelia.browser.automation.builder.command

import com.zalrelia.browser.automation.parser.ScriptCommand

/**
 * Checks commands against the registry before they are enabled or saved: known type, required
 * properties present, numbers numeric, and control blocks opened and closed in pairs.
 */
class CommandValidator {

    /**
     * Stops at the first failing property, so at most one message comes back for each command.
     */
    fun validate(command: ScriptCommand): ValidationResult {
        // Types match after trimming and ignoring case, so " x " finds a definition typed "X". The
        // error message quotes the type as it was written.
        val definition = CommandRegistry.allForPicker()
            .firstOrNull { it.type.equals(command.type.trim(), ignoreCase = true) }
            ?: return ValidationResult.Invalid("Unknown command type: ${command.type}")

        definition.properties.forEach { property ->
            val value = command.parameters[property.key]?.toString()?.trim()
            // A missing key, a null value and a blank value all count as empty. An empty optional
            // property needs no further checks.
            if (value.isNullOrEmpty()) {
                if (property.required) {
                    return ValidationResult.Invalid("${property.title} is required.")
                }
                return@forEach
            }
            // A variable reference is resolved only at run time, so it passes as a number.
            if (property.type == CommandPropertyType.NUMBER &&
                !value.contains("\${") &&
                value.toDoubleOrNull() == null
            ) {
                return ValidationResult.Invalid("${property.title} must be a number.")
            }
        }
        return ValidationResult.Valid
    }

    /**
     * For [if, loop_start, endif, endif], index 2 closes the if at 0 and index 3 finds no open IF.
     * The loop at 1 stays open, so errors are reported at indices 1 and 3.
     */
    fun validateScript(commands: List<ScriptCommand>): ScriptValidationResult {
        val errors = mutableListOf<CommandValidationError>()
        // Open blocks by kind, each holding the indices of its unclosed starts.
        val open = mapOf(
            "if" to mutableListOf<Int>(),
            "loop_start" to mutableListOf(),
            "function_start" to mutableListOf()
        )

        commands.forEachIndexed { index, command ->
            val type = command.type.trim().lowercase()
            val result = validate(command)
            if (result is ValidationResult.Invalid) {
                errors += CommandValidationError(index, command.type, result.message)
            }
            // Each kind pairs on its own list, apart from the other kinds. elseif and else only
            // need some IF to be open, and they leave the list unchanged.
            when (type) {
                "if", "loop_start", "function_start" -> open.getValue(type).add(index)
                "elseif", "else" -> if (open.getValue("if").isEmpty()) {
                    errors += CommandValidationError(index, command.type, "${type.uppercase()} has no matching IF.")
                }
                "endif" -> closeBlock(open.getValue("if"), index, command, "ENDIF has no matching IF.", errors)
                "loop_end" -> closeBlock(open.getValue("loop_start"), index, command, "loop_end has no matching loop_start.", errors)
                "function_end" -> closeBlock(open.getValue("function_start"), index, command, "function_end has no matching function_start.", errors)
            }
        }

        open.forEach { (type, starts) ->
            starts.forEach { index ->
                val end = when (type) {
                    "if" -> "ENDIF"
                    "loop_start" -> "loop_end"
                    else -> "function_end"
                }
                errors += CommandValidationError(index, commands[index].type, "${if (type == "if") "IF" else type} has no matching $end.")
            }
        }

        return if (errors.isEmpty()) {
            ScriptValidationResult.Valid
        } else {
            // sortedBy is stable, so a command with several errors keeps them in the order they
            // were found.
            ScriptValidationResult.Invalid(errors.sortedBy { it.index })
        }
    }

    private fun closeBlock(
        starts: MutableList<Int>,
        index: Int,
        command: ScriptCommand,
        message: String,
        errors: MutableList<CommandValidationError>
    ) {
        if (starts.isEmpty()) {
            errors += CommandValidationError(index, command.type, message)
        } else {
            // Removing the last start closes the innermost open block of that kind.
            starts.removeAt(starts.lastIndex)
        }
    }
}
