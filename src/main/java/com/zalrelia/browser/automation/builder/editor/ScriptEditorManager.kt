/*
 * Holds the editor's in-memory view of one installed script and its sub-scripts as a single
 * StateFlow value, and writes edits straight back to storage. load and loadSubScript parse a
 * file's text into commands and record which file is selected. Each edit method copies the command
 * list, replaces the whole state, revalidates the touched command where it applies, and then calls
 * save. save writes the list to whichever file the current selection names. Failures are caught
 * and stored in errorMessage instead of being thrown, so callers observe outcomes through state.
 */
package com.zalrelia.browser.automation.builder.editor

import android.content.Context
import android.util.Log
import com.zalrelia.browser.automation.builder.command.CommandValidator
import com.zalrelia.browser.automation.builder.command.ScriptValidationResult
import com.zalrelia.browser.automation.builder.command.ValidationResult
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.parser.CommandStatus
import com.zalrelia.browser.automation.parser.ScriptCommand
import com.zalrelia.browser.automation.parser.ScriptDefinitionParser
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Script editor-এর state manager।
 *
 * ScriptEditorStorage ব্যবহার করে main script ও sub-script save/create করে।
 */
class ScriptEditorManager(
    context: Context,
    private val scriptId: String
) {

    /**
     * The application context is kept rather than the context passed in, and it is also what
     * AutomationManager.initialize receives in load.
     */
    private val applicationContext = context.applicationContext
    /**
     * Storage is bound to this editor's scriptId once, so every save, create and read below
     * targets files of that one script.
     */
    private val storage = ScriptEditorStorage(
        storage = AutomationScriptStorage(
            context = applicationContext
        ),
        scriptId = scriptId
    )

    /**
     * The state starts with only the script id set; the commands and selection keep their defaults
     * until load or loadSubScript replaces them.
     */
    private val _state = MutableStateFlow(
        ScriptEditorState(
            scriptId = scriptId
        )
    )
    val state: StateFlow<ScriptEditorState> = _state.asStateFlow()

    /**
     * This is a getter, so each read asks storage again and nothing is cached.
     */
    val subScriptNames: Set<String> get() = storage.getSubScriptNames()
    fun subScriptExists(fileName: String): Boolean = storage.subScriptExists(fileName)

    /**
     * The state is read once into a snapshot, so the commands written match the selection they
     * were read with. Manifest and Config selections write nothing but still reach the
     * error-clearing step. Any Throwable from storage becomes errorMessage, with a fallback text
     * when the exception has no message.
     */
    fun save() {
        val snapshot = state.value

        try {
            when (val selection = snapshot.selection) {
                ScriptEditorSelection.Script -> {
                    storage.saveScript(
                        scriptId = scriptId,
                        commands = snapshot.commands
                    )
                    Log.d(TAG, "Main script saved: $scriptId")
                }

                is ScriptEditorSelection.SubScript -> {
                    storage.saveSubScript(
                        fileName = selection.name,
                        commands = snapshot.commands
                    )
                    Log.d(TAG, "Sub-script saved: ${selection.name}")
                }

                ScriptEditorSelection.Manifest -> {
                    Log.d(TAG, "Manifest selected - command save skipped.")
                }

                ScriptEditorSelection.Config -> {
                    Log.d(TAG, "Config selected - command save skipped.")
                }
            }

            // The error is cleared only after a write, or a deliberate skip, has finished without
            // throwing.
            setState {
                it.copy(
                    errorMessage = null
                )
            }
        } catch (error: Throwable) {
            Log.e(
                TAG,
                "Failed to save editor content",
                error
            )

            setState {
                it.copy(
                    errorMessage = error.message
                        ?: "Unable to save."
                )
            }
        }
    }


    /**
     * The command is inserted just after the selected command, or appended when nothing is
     * selected. For example, with 5 commands and index 2 selected it lands at 3; with no selection
     * it lands at 5. The new command becomes the selection and is validated and saved.
     */
    fun addCommand(command: ScriptCommand) {
        val snapshot = _state.value
        val current = snapshot.commands
        val insertIndex = snapshot.selectedCommandIndex
            ?.plus(1)
            ?: current.size
        
        // Auto-detect function name from enclosing function_start/function_end
        val funcName = activeFunctionNameAt(current, insertIndex)
        
        // Add function_name to parameters if missing and detected from block
        val updatedParams = command.parameters.toMutableMap()
        // A function_name the caller already supplied is kept; the detected name only fills a
        // missing key.
        if (funcName != null && funcName.isNotBlank() && !updatedParams.containsKey("function_name")) {
            updatedParams["function_name"] = funcName
        }
        
        // DISABLED is a starting value only; validateCommand below replaces it with the
        // validator's verdict.
        val newCommand = command.copy(
            status = CommandStatus.DISABLED,
            parameters = updatedParams
        )

        val list = current.toMutableList()
        list.add(
            insertIndex,
            newCommand
        )

        _state.value = _state.value.copy(
            commands = list,
            selectedCommandIndex = insertIndex,
            errorMessage = null
        )

        // Validation runs before save, so the stored status reflects the check on the new command.
        validateCommand(insertIndex)
        save()
    }

    /**
     * Only creates the file. The selection and command list are untouched, so opening the new
     * sub-script takes a separate loadSubScript or selectSubScript call.
     */
    fun createSubScript(fileName: String): Boolean {
        return try {
            storage.createSubScript(fileName)
            Log.d(TAG, "Sub-script created: $fileName")
            true
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to create sub-script: $fileName", e)
            _state.value = _state.value.copy(
                errorMessage = e.message ?: "Unable to create sub-script."
            )
            false
        }
    }

    /**
     * Sets isLoading and clears any old error first, so observers see loading start. Validation
     * problems are only logged; an invalid sub-script still loads in full. A missing file goes
     * through error(), which lands in the catch block like any parse failure.
     */
    suspend fun loadSubScript(fileName: String): Boolean {
        _state.value = _state.value.copy(
            isLoading = true,
            errorMessage = null
        )

        return try {
            val content = storage.readSubScript(fileName)
                ?: error("Sub-script not found: $fileName")

            val definition = ScriptDefinitionParser.parse(content)
            val validationResult = validator.validateScript(definition.commands)

            when (validationResult) {
                is ScriptValidationResult.Valid -> {
                    Log.d(TAG, "Sub-script validation passed: $fileName")
                }
                is ScriptValidationResult.Invalid -> {
                    // Error indexes are shown 1-based: errors at indexes 0 and 3 print as #1 and
                    // #4 under the heading "2 error(s)".
                    val message = buildString {
                        append("Sub-script validation has ")
                        append(validationResult.errors.size)
                        append(" error(s): ")
                        validationResult.errors.forEach { err ->
                            append("\n#${err.index + 1} ${err.message}")
                        }
                    }
                    Log.w(TAG, message)
                }
            }

            // The previous command selection is dropped because its index referred to the other
            // file's list.
            _state.value = _state.value.copy(
                isLoading = false,
                commands = definition.commands,
                selectedCommandIndex = null,
                selection = ScriptEditorSelection.SubScript(fileName),
                errorMessage = null
            )

            Log.d(
                TAG,
                "Sub-script loaded: $fileName commands=${definition.commands.size}"
            )
            true
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to load sub-script: $fileName", e)
            _state.value = _state.value.copy(
                isLoading = false,
                errorMessage = e.message ?: "Unable to load sub-script."
            )
            false
        }
    }

    /**
     * Blank names are ignored. Each call starts loadSubScript on a new IO scope that nothing here
     * cancels. The Boolean result is discarded, so success or failure shows only through state.
     */
    fun selectSubScript(fileName: String) {
        if (fileName.isBlank()) return
        CoroutineScope(Dispatchers.IO).launch {
            loadSubScript(fileName)
        }
    }

    /**
     * Indexes outside the list are silently ignored. A null value or a blank string removes the
     * key instead of storing it, so "  " deletes the parameter while 0 or false is kept. The
     * edited command is then revalidated, which can flip its status, and saved.
     */
    fun updateCommandParameter(
        commandIndex: Int,
        key: String,
        value: Any?
    ) {
        val snapshotCommands =
            _state.value.commands

        if (
            commandIndex !in
                snapshotCommands.indices
        ) {
            return
        }

        val currentCommand =
            snapshotCommands[commandIndex]

        val updatedParameters =
            currentCommand.parameters.toMutableMap()

        if (
            value == null ||
            (value is String &&
                value.isBlank())
        ) {
            updatedParameters.remove(key)
        } else {
            updatedParameters[key] = value
        }

        val updatedCommand =
            currentCommand.copy(
                parameters =
                    updatedParameters
            )

        val updatedList =
            snapshotCommands.toMutableList()

        updatedList[commandIndex] =
            updatedCommand

        _state.value =
            _state.value.copy(
                commands =
                    updatedList,
                errorMessage = null
            )

        validateCommand(
            commandIndex = commandIndex
        )

        save()
    }
    /**
     * A blank label is stored as null. Unlike parameter edits, this does not rerun validation
     * before saving.
     */
    fun updateCommandLabel(commandIndex: Int, label: String?) {
        val commands =
            _state.value.commands

        if (
            commandIndex !in
                commands.indices
        ) {
            return
        }

        val list =
            commands.toMutableList()

        list[commandIndex] =
            list[commandIndex]
                .copy(
                    label =
                        label
                            ?.takeIf {
                                it.isNotBlank()
                            }
                )

        _state.value =
            _state.value.copy(
                commands = list,
                errorMessage = null
            )

        save()
    }

    /**
     * Follows the same rules as labels: out-of-range indexes do nothing, blank becomes null, and
     * the list is saved without revalidation.
     */
    fun updateCommandVariable(commandIndex: Int, variable: String?) {
        val commands =
            _state.value.commands

        if (
            commandIndex !in
                commands.indices
        ) {
            return
        }

        val list =
            commands.toMutableList()

        list[commandIndex] =
            list[commandIndex]
                .copy(
                    variable =
                        variable
                            ?.takeIf {
                                it.isNotBlank()
                            }
                )

        _state.value =
            _state.value.copy(
                commands = list,
                errorMessage = null
            )

        save()
    }

    /**
     * Uses a stack to find the innermost function block that is still open before targetIndex.
     * Types match after trimming and lowercasing. For [function_start a, x, function_start b,
     * function_end, y], target 5 leaves stack [a] and gives "a", while target 3 leaves [a, b] and
     * gives "b".
     */
    private fun activeFunctionNameAt(
        list: List<ScriptCommand>,
        targetIndex: Int
    ): String? {
        val stack =
            mutableListOf<String>()

        for (i in list.indices) {
            // Only commands strictly before the insertion point count, so a block that ends at or
            // after it still encloses the new command.
            if (i >= targetIndex) break

            val cmd =
                list[i]

            when (
                cmd.type
                    .trim()
                    .lowercase()
            ) {
                "function_start" -> {
                    val name =
                        cmd.parameters["function_name"]
                            ?.toString()
                            ?.trim()

                    // A function_start without a usable name pushes a blank entry, so its matching
                    // function_end pops that entry and not the outer block's name.
                    stack.add(name.orEmpty())
                }

                "function_end" -> {
                    // A function_end with no open block is ignored rather than failing.
                    if (
                        stack.isNotEmpty()
                    ) {
                        stack.removeAt(
                            stack.lastIndex
                        )
                    }
                }
            }
        }

        // An unnamed innermost block yields null, so addCommand adds no function_name even when an
        // outer block has a name.
        return stack.lastOrNull()?.ifBlank { null }
    }
    /**
     * Uses the single-command validator: Valid becomes ENABLED and Invalid becomes DISABLED. It
     * neither saves nor clears errors; each caller calls save afterward.
     */
    private fun validateCommand(
        commandIndex: Int
    ) {
        val snapshotCommands =
            _state.value.commands

        if (
            commandIndex !in
                snapshotCommands.indices
        ) {
            return
        }

        val currentCommand =
            snapshotCommands[commandIndex]

        val validationResult =
            commandValidator.validate(
                currentCommand
            )

        val commandStatus =
            when (validationResult) {
                is ValidationResult.Valid -> {
                    CommandStatus.ENABLED
                }

                is ValidationResult.Invalid -> {
                    CommandStatus.DISABLED
                }
            }

        val updatedCommand =
            currentCommand.copy(
                status = commandStatus
            )

        val updatedList =
            snapshotCommands.toMutableList()

        updatedList[commandIndex] =
            updatedCommand

        _state.value =
            _state.value.copy(
                commands = updatedList
            )
    }

    /**
     * After removal, the selection moves to the command that slid into the freed slot, or to the
     * new last command. With 4 commands, deleting index 1 selects 1, and deleting index 3 selects
     * 2. Deleting the only command clears the selection.
     */
    fun deleteCommand(
        index: Int
    ) {
        val commands =
            _state.value.commands

        if (index !in commands.indices) {
            return
        }

        val list =
            commands.toMutableList()

        list.removeAt(index)

        val selectedIndex =
            when {
                list.isEmpty() -> null

                index < list.size -> index

                else -> list.lastIndex
            }

        _state.value =
            _state.value.copy(
                commands = list,
                selectedCommandIndex =
                    selectedIndex,
                errorMessage = null
            )

        save()
    }
    /**
     * Looks up the installed script by id after initializing AutomationManager, then fills the
     * name and version from it. As in loadSubScript, validation errors are only logged and the
     * commands still load. A script that is not installed sets errorMessage and returns false
     * without throwing.
     */
    suspend fun load(): Boolean {
        _state.value = _state.value.copy(
            isLoading = true,
            errorMessage = null
        )

        try {
            AutomationManager.initialize(applicationContext)

            val script = AutomationManager.installedScripts.value
                .firstOrNull { it.id == scriptId }

            if (script == null) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = "Script not found: ${_state.value.scriptId}"
                )
                return false
            }

            // Parsed like a sub-script rather than through the runtime's loader, which refuses the
            // empty action list a newly created script starts with.
            val definition = ScriptDefinitionParser.parse(script.scriptFile.readText())
            val validationResult = validator.validateScript(definition.commands)
            when (validationResult) {
                is ScriptValidationResult.Valid -> {
                    Log.d(TAG, "Script validation passed: $scriptId")
                }
                is ScriptValidationResult.Invalid -> {
                    val message = buildString {
                        append("Script validation has ")
                        append(validationResult.errors.size)
                        append(" error(s): ")
                        validationResult.errors.forEach { err ->
                            append("\n#${err.index + 1} ${err.message}")
                        }
                    }
                    Log.w(TAG, message)
                }
            }

            // Switching back to the main script resets the command selection, just as loading a
            // sub-script does.
            _state.value = _state.value.copy(
                isLoading = false,
                scriptId = script.id,
                scriptName = script.name,
                scriptVersion = script.version,
                commands = definition.commands,
                selectedCommandIndex = null,
                selection = ScriptEditorSelection.Script,
                errorMessage = null
            )

            Log.d(
                TAG,
                "Script loaded: ${script.id} commands=${definition.commands.size}"
            )

            return true
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to load script: $scriptId", error)

            _state.value = _state.value.copy(
                isLoading = false,
                errorMessage = error.message
                    ?: "Unable to load script."
            )

            return false
        }
    }

    /**
     * null clears the selection. An out-of-range index is ignored and keeps the previous selection
     * rather than clearing it.
     */
    fun selectCommand(index: Int?) {
        val commands =
            _state.value.commands

        if (
            index != null &&
            index !in commands.indices
        ) {
            return
        }

        _state.value =
            _state.value.copy(
                selectedCommandIndex = index
            )
    }

    /**
     * MANIFEST and CONFIG change only the selection, so the command list of the previously shown
     * file stays in state, and save writes nothing while they are selected. SCRIPT instead reloads
     * the main script from disk on a new IO scope.
     */
    fun selectFile(file: ScriptEditorFile) {
        when (file) {
            ScriptEditorFile.MANIFEST -> {
                _state.value =
                    _state.value.copy(
                        selection = ScriptEditorSelection.Manifest,
                        selectedCommandIndex = null,
                        errorMessage = null
                    )
            }

            ScriptEditorFile.SCRIPT -> {
                CoroutineScope(Dispatchers.IO).launch {
                    load()
                }
            }

            ScriptEditorFile.CONFIG -> {
                _state.value =
                    _state.value.copy(
                        selection = ScriptEditorSelection.Config,
                        selectedCommandIndex = null,
                        errorMessage = null
                    )
            }
        }
    }

    /**
     * getOrNull returns null if the selected index no longer fits the list.
     */
    fun selectedCommand(): ScriptCommand? {
        val index =
            _state.value
                .selectedCommandIndex

        return if (index != null) {
            _state.value.commands.getOrNull(index)
        } else {
            null
        }
    }

    fun clearError() {
        _state.value =
            _state.value.copy(
                errorMessage = null
            )
    }

    /**
     * Builds the next state from the current value and assigns it; save is the only caller.
     */
    private fun setState(
        transform: (
            ScriptEditorState
        ) -> ScriptEditorState
    ) {
        _state.value = transform(
            _state.value
        )
    }

    companion object {
        private const val TAG =
            "PBX_SCRIPT_EDITOR"
    }
    /**
     * Checks whole command lists in load and loadSubScript, while commandValidator below checks
     * single commands in validateCommand. The two are separate instances.
     */
    private val validator = CommandValidator()

private val commandValidator =
    CommandValidator()

}
