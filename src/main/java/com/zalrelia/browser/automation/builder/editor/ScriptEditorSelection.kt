/*
 * What the editor has open: manifest, main script, config, or one sub-script chosen by its name.
 */
package com.zalrelia.browser.automation.builder.editor

sealed interface ScriptEditorSelection {
    data object Manifest : ScriptEditorSelection
    data object Script : ScriptEditorSelection
    data object Config : ScriptEditorSelection
    data class SubScript(val name: String) : ScriptEditorSelection
}
