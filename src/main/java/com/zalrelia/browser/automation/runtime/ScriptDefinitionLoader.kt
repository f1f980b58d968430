/*
 * Turns an AutomationScript package into a parsed ScriptDefinition that is ready to run. The
 * checks run in a fixed order: package validity, then the file's existence, readability and
 * content, then parse errors, then a missing definition, then an empty command list. The first
 * check that fails throws IllegalStateException and stops the load, so a returned definition
 * always holds at least one command.
 */
package com.zalrelia.browser.automation.runtime

import android.util.Log
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.actions.script.ScriptParser
import com.zalrelia.browser.automation.parser.ScriptDefinition
import com.zalrelia.browser.automation.parser.ScriptParseResult

class ScriptDefinitionLoader {
    fun load(script: AutomationScript): ScriptDefinition {
        if (!script.isValid()) {
            Log.d("PBX_AUTOMATION", "Script package validation FAILED: ${script.id}")
            throw IllegalStateException("Automation package is invalid: ${script.id}")
        }
        Log.d("PBX_AUTOMATION", "Script package validation PASSED: ${script.id}")
        val file = script.scriptFile
        if (!file.exists()) throw IllegalStateException("Script file does not exist: ${file.absolutePath}")
        if (!file.isFile) throw IllegalStateException("Script path is not a file: ${file.absolutePath}")
        // A read failure is rethrown as IllegalStateException with the original throwable kept as
        // its cause, so callers only need to catch one exception type.
        val content = runCatching { file.readText(Charsets.UTF_8) }.getOrElse { throwable ->
            throw IllegalStateException("Unable to read script file: ${file.absolutePath}", throwable)
        }
        // Content made only of whitespace is rejected here, before it reaches the parser.
        if (content.isBlank()) throw IllegalStateException("Script file is empty: ${file.absolutePath}")
        val parsedScript: ScriptParseResult = ScriptParser.parse(content)
        // Parse errors are checked before the definition, so a definition that came with any
        // errors is never returned; each error goes on its own "- " line under the script id.
        if (parsedScript.errors.isNotEmpty()) {
            throw IllegalStateException(
                StringBuilder().apply {
                    append("Failed to parse script: ")
                    append(script.id)
                    append("\n")
                    parsedScript.errors.forEach { error -> append("- ").append(error).append("\n") }
                }.toString()
            )
        }
        // This covers the case where the parser reported no errors but still produced no
        // definition.
        val scriptDefinition = parsedScript.definition
            ?: throw IllegalStateException("Parser produced no ScriptDefinition: ${script.scriptFile.absolutePath}")
        if (scriptDefinition.commands.isEmpty()) {
            throw IllegalStateException("Script contains no executable commands: ${script.scriptFile.absolutePath}")
        }
        return scriptDefinition
    }
}
