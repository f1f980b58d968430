package com.zalrelia.browser.automation.parser

/**
 * One action of a script: its type, whether it runs, an optional label, the variable that receives
 * its result and every other key of the action as a parameter.
 */
data class ScriptCommand(
    val type: String,
    val status: CommandStatus = CommandStatus.ENABLED,
    val label: String? = null,
    val variable: String? = null,
    val parameters: Map<String, Any?> = emptyMap()
)
