package com.zalrelia.browser.automation.runtime

/**
 * Variables of one run: a script-wide map plus a stack of loop scopes, one per open loop
 * iteration. Lookups go from the innermost loop scope out to the script scope.
 */
class VariableStore {

    private val scriptVariables = linkedMapOf<String, Any?>()
    private val loopScopes = mutableListOf<MutableMap<String, Any?>>()

    /**
     * A loop value hides a script value of the same name.
     */
    fun get(name: String): Any? {
        for (scope in loopScopes.asReversed()) {
            if (scope.containsKey(name)) return scope[name]
        }
        return scriptVariables[name]
    }

    /**
     * True even when the stored value is null, so get alone cannot tell absent from null.
     */
    fun contains(name: String): Boolean =
        loopScopes.any { it.containsKey(name) } || scriptVariables.containsKey(name)

    fun setScript(name: String, value: Any?) {
        scriptVariables[name] = value
    }

    /**
     * Writes to the innermost loop scope, or to the script scope when no loop is open.
     */
    fun setLoop(name: String, value: Any?) {
        val scope = loopScopes.lastOrNull()
        if (scope == null) {
            scriptVariables[name] = value
        } else {
            scope[name] = value
        }
    }

    /**
     * Updates the variable in the scope where it is currently visible; a new name goes to the
     * script scope, so it stays visible after the loop that set it.
     */
    fun setVisible(name: String, value: Any?) {
        // If x is in the script scope, setting it inside a loop updates the script value, not a
        // loop copy.
        val scope = loopScopes.asReversed().firstOrNull { it.containsKey(name) } ?: scriptVariables
        scope[name] = value
    }

    fun remove(name: String): Any? {
        val scope = loopScopes.asReversed().firstOrNull { it.containsKey(name) } ?: scriptVariables
        return scope.remove(name)
    }

    fun pushLoopScope() {
        loopScopes.add(linkedMapOf())
    }

    fun popLoopScope() {
        // Popping with no open loop does nothing.
        if (loopScopes.isNotEmpty()) loopScopes.removeAt(loopScopes.lastIndex)
    }

    fun isInsideLoop(): Boolean = loopScopes.isNotEmpty()

    fun loopDepth(): Int = loopScopes.size

    fun clearLoops() {
        loopScopes.clear()
    }

    fun clearScript() {
        scriptVariables.clear()
    }

    /**
     * Every visible variable; an inner loop value hides a script value of the same name.
     */
    fun snapshot(): Map<String, Any?> {
        // Loop scopes are copied outermost first, so inner values overwrite outer ones.
        val result = LinkedHashMap(scriptVariables)
        loopScopes.forEach { result.putAll(it) }
        return result
    }
}
