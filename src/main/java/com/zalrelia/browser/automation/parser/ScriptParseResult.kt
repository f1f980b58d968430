/*
 * Holds an optional ScriptDefinition plus warning and error lists, empty by default.
 */
package com.zalrelia.browser.automation.parser

data class ScriptParseResult(
    val definition: ScriptDefinition? = null,
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList()
)
