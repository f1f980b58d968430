package com.zalrelia.browser.automation.parser

/** The parsed actions of a script, in order. */
data class ScriptDefinition(
    val commands: List<ScriptCommand>
)
