package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.parser.ScriptCommand

/**
 * Stores named automation functions.
 *
 * A function is a named list of commands that can later be called by another
 * command, such as:
 *
 * call_function("open_modem")
 *
 * It only stores validated function definitions and returns them when requested.
 */
class FunctionRegistry {

    /**
     * A linked map keeps insertion order, which names() and snapshot() rely on.
     */
    private val functions = linkedMapOf<String, FunctionDefinition>()

    /**
     * Registers or replaces a function definition.
     *
     * @param name function name
     * @param commands commands belonging to the function
     */
    fun register(name: String, commands: List<ScriptCommand>) {
        validateFunctionName(name)

        // Empty functions are rejected here as well as in the executor, so get never returns a
        // definition with no commands.
        require(commands.isNotEmpty()) {
            "Function '$name' cannot contain zero commands."
        }

        // Re-registering a name replaces the definition but keeps its original insertion position;
        // commands are copied so later edits to the caller's list do not change it.
        functions[name] = FunctionDefinition(
            name = name,
            commands = commands.toList()
        )
    }

    /**
     * Returns a function definition by name.
     */
    fun get(name: String): FunctionDefinition? {
        return functions[name]
    }

    /**
     * Returns true when a function is registered.
     */
    fun contains(name: String): Boolean {
        return functions.containsKey(name)
    }

    /**
     * Removes a function from the registry.
     */
    fun remove(name: String): FunctionDefinition? {
        return functions.remove(name)
    }

    /**
     * Clears all registered functions.
     */
    fun clear() {
        functions.clear()
    }

    /**
     * Returns how many functions are registered.
     */
    fun size(): Int {
        return functions.size
    }

    /**
     * Returns all registered function names in insertion order.
     */
    fun names(): Set<String> {
        // Returns a copy, so callers cannot modify the registry through the key set.
        return functions.keys.toSet()
    }

    /**
     * Returns a snapshot map of all function definitions.
     */
    fun snapshot(): Map<String, FunctionDefinition> {
        return functions.toMap()
    }

    /**
     * Returns true when the function name is safe to use.
     *
     * Allowed characters:
     * - letters
     * - numbers
     * - underscore
     *
     * Names must start with a letter or underscore.
     */
    fun isValidFunctionName(name: String): Boolean {
        // For example "open_modem" and "_x1" match, while "1abc", "open-modem" and an empty string
        // do not.
        return name.matches(Regex("^[A-Za-z_][A-Za-z0-9_]*$"))
    }

    /**
     * Throws IllegalArgumentException with the rule in the message when the name does not match.
     */
    private fun validateFunctionName(name: String) {
        require(isValidFunctionName(name)) {
            "Invalid function name: '$name'. Function names may contain only letters, numbers, and underscore."
        }
    }

    /**
     * Immutable function definition.
     */
    data class FunctionDefinition(
        val name: String,
        val commands: List<ScriptCommand>
    )
}
