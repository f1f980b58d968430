package com.zalrelia.browser.automation.builder.editor

import com.zalrelia.browser.automation.parser.ScriptCommand

/**
 * Holds the current editor state.
 */
data class ScriptEditorState(
    val isLoading: Boolean = false,
    val scriptId: String? = null,
    val scriptName: String = "",
    val scriptVersion: String = "",
    val commands: List<ScriptCommand> = emptyList(),
    val selectedCommandIndex: Int? = null,
    val selection: ScriptEditorSelection = ScriptEditorSelection.Script,
    val errorMessage: String? = null
)
