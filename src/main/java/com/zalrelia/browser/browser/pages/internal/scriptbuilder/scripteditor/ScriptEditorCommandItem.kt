/*
 * Renders one script command row for a lazy list. The instance is itself a composable
 * (LazyItemScope, Int) function, so it can serve as item content. It looks up the command by index
 * and wraps its content in EditorCommandContainer.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zalrelia.browser.automation.builder.editor.ScriptEditorManager
import com.zalrelia.browser.automation.parser.ScriptCommand

class ScriptEditorCommandItem(
    private val items: List<ScriptCommand>,
    private val manager: ScriptEditorManager,
    private val state: State<*>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // If the lazy list's item count exceeds items.size, this throws IndexOutOfBoundsException,
        // so the two must stay equal.
        val item = items[index]
        EditorCommandContainer {
            // state is passed through as State<*> without being read here.
            EditorCommandContent(item, index, manager, state)
        }
    }
}
