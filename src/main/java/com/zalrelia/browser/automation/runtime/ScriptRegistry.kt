/*
 * Keeps parsed scripts in memory keyed by trimmed name, so " a " and "a" reach the same entry in
 * every method. names and snapshot hand out copies, so callers cannot change the stored map
 * through them.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.parser.ScriptDefinition

class ScriptRegistry {

    private val scripts = mutableMapOf<String, ScriptDefinition>()

    fun register(
        name: String,
        script: ScriptDefinition
    ) {
        val normalizedName = normalizeName(name)

        // Only register rejects a blank name, throwing IllegalArgumentException; the other lookups
        // just miss.
        require(normalizedName.isNotEmpty()) {
            "Script name cannot be empty."
        }

        // A later registration under the same name replaces the earlier script.
        scripts[normalizedName] = script
    }

    fun get(
        name: String
    ): ScriptDefinition? {
        val normalizedName = normalizeName(name)

        return scripts[normalizedName]
    }

    fun contains(
        name: String
    ): Boolean {
        val normalizedName = normalizeName(name)

        return scripts.containsKey(normalizedName)
    }

    fun remove(
        name: String
    ): ScriptDefinition? {
        val normalizedName = normalizeName(name)

        return scripts.remove(normalizedName)
    }

    fun clear() {
        scripts.clear()
    }

    fun size(): Int {
        return scripts.size
    }

    fun isEmpty(): Boolean {
        return scripts.isEmpty()
    }

    fun names(): Set<String> {
        return scripts.keys.toSet()
    }

    fun snapshot(): Map<String, ScriptDefinition> {
        return scripts.toMap()
    }

    private fun normalizeName(
        name: String
    ): String {
        return name.trim()
    }
}
