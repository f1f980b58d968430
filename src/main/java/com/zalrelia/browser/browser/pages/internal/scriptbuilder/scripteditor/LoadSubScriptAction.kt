/*
 * Pairs a manager with a sub-script name, so calling the object suspends while the manager loads
 * that sub-script.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import com.zalrelia.browser.automation.builder.editor.ScriptEditorManager

internal class LoadSubScriptAction(private val manager: ScriptEditorManager, private val name: String) {
    suspend operator fun invoke() { manager.loadSubScript(name) }
}
