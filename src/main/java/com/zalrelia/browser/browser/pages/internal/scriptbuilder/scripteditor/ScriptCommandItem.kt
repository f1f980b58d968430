/*
 * Draws the command at one position of a lazy list inside an EditorCommandContainer, as a row
 * highlighted when it matches the editor's selected index.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.zalrelia.browser.automation.builder.editor.ScriptEditorManager
import com.zalrelia.browser.automation.builder.editor.ScriptEditorState
import com.zalrelia.browser.automation.parser.ScriptCommand

@Composable
internal fun LazyItemScope.ScriptCommandItem(
    index: Int,
    items: List<ScriptCommand>,
    manager: ScriptEditorManager,
    state: State<ScriptEditorState>
) {
    // The command is looked up before the container is built, so an index outside items fails
    // here.
    val command = items[index]
    EditorCommandContainer {
        val selected = state.value.selectedCommandIndex == index
        // Both callbacks pass the position rather than the command, so the manager decides which
        // command is selected or removed.
        EditorCommandRow(
            command = command,
            index = index,
            selected = selected,
            manager = manager,
            onClick = { manager.selectCommand(index) },
            onDelete = { manager.deleteCommand(index) }
        )
    }
}
