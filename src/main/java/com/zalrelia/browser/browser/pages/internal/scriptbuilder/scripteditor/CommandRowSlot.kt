/*
 * Draws one script command as an editor row, highlighted when the editor state's selected index
 * equals this row's index; clicking asks the manager to select it and deleting asks the manager to
 * remove it, both by position.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.zalrelia.browser.automation.builder.editor.ScriptEditorManager
import com.zalrelia.browser.automation.builder.editor.ScriptEditorState
import com.zalrelia.browser.automation.parser.ScriptCommand

@Composable
internal fun CommandRowSlot(
    command: ScriptCommand,
    index: Int,
    manager: ScriptEditorManager,
    state: State<ScriptEditorState>
) {
    // Reading state.value here makes this slot recompose when the selected index changes, so the
    // highlight follows the selection.
    val selected = state.value.selectedCommandIndex == index
    EditorCommandRow(
        command = command,
        index = index,
        selected = selected,
        manager = manager,
        onClick = { manager.selectCommand(index) },
        onDelete = { manager.deleteCommand(index) }
    )
}
