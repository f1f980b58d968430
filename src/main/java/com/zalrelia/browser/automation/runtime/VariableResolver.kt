package com.zalrelia.browser.automation.runtime

/**
 * Substitutes `${name}` references with values from the store. A value that is exactly one
 * reference keeps the variable's own type; references inside longer text are replaced by the
 * value's text. An unknown name gives null when it is the whole value and is left as written
 * inside longer text.
 */
class VariableResolver(
    private val variables: VariableStore
) {

    fun exists(name: String): Boolean = variables.contains(name.trim())

    /**
     * Maps and lists are resolved recursively into new collections. Other types pass through
     * unchanged.
     */
    fun resolveValue(value: Any?): Any? {
        return when (value) {
            is String -> resolveText(value)
            is Map<*, *> -> value.mapValues { (_, item) -> resolveValue(item) }
            is List<*> -> value.map { item -> resolveValue(item) }
            else -> value
        }
    }

    private fun resolveText(text: String): Any? {
        // The match runs on trimmed text, so " ${n} " with n = 3L still returns the Long 3.
        val whole = REFERENCE.matchEntire(text.trim())
        if (whole != null) {
            val name = whole.groupValues[1].trim()
            return if (variables.contains(name)) variables.get(name) else null
        }

        // With count = 3, "n=${count}" gives "n=3". "${a}${b}" is not one reference and resolves
        // as text.
        return REFERENCE.replace(text) { match ->
            val name = match.groupValues[1].trim()
            // A stored null becomes the text "null".
            if (variables.contains(name)) variables.get(name).toString() else match.value
        }
    }

    companion object {
        private val REFERENCE = Regex("""\$\{([^}]+)\}""")
    }
}
