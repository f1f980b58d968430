/*
 * Hosts the editor for one script id: a toolbar row, a title line, error lines and a body chosen
 * by the manager's current selection. ScriptEditorManager owns the command list, selection,
 * loading flag and error text and is observed through its state flow. ManifestEditorManager serves
 * the manifest form and is re-read only when the manifest file is picked. Save validates the
 * commands with CommandValidator and calls manager.save() only when they pass. Failures are kept
 * locally, keyed by row index, and drawn under each row. Each row is an EditorCommandRow, which
 * writes every edit back to the manager by index.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.builder.command.CommandFactory
import com.zalrelia.browser.automation.builder.command.CommandProperty
import com.zalrelia.browser.automation.builder.command.CommandPropertyType
import com.zalrelia.browser.automation.builder.command.CommandRegistry
import com.zalrelia.browser.automation.builder.command.CommandValidator
import com.zalrelia.browser.automation.builder.command.ScriptValidationResult
import com.zalrelia.browser.automation.builder.editor.CommandPropertyEditor
import com.zalrelia.browser.automation.builder.editor.ScriptEditorFile
import com.zalrelia.browser.automation.builder.editor.ScriptEditorManager
import com.zalrelia.browser.automation.builder.editor.ScriptEditorSelection
import com.zalrelia.browser.automation.builder.editor.ScriptEditorState
import com.zalrelia.browser.automation.builder.manifest.ManifestEditorManager
import com.zalrelia.browser.automation.parser.CommandStatus
import com.zalrelia.browser.automation.parser.ScriptCommand
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarDefaults
import kotlinx.coroutines.launch

/**
 * Edits one installed script: the Files menu switches between manifest, script, config and the
 * sub-scripts; commands are added from the picker, edited in place when selected, and the script is
 * validated on Save, with each error shown under its command.
 */
@Composable
fun ScriptEditorPage(
    context: BrowserPageContext,
    scriptId: String
) {
    // Both managers are built from the Android context, not the page context.
    val androidContext = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on scriptId, so recompositions reuse the same managers, while a different id builds
    // new ones and restarts the load effect below.
    val manager = remember(scriptId) { ScriptEditorManager(androidContext, scriptId) }
    val manifestManager = remember(scriptId) { ManifestEditorManager(androidContext, scriptId) }
    // Kept as a State object rather than delegated so it can be handed to row composables that
    // read state.value themselves; current is this composition's snapshot.
    val state = manager.state.collectAsState()
    val current = state.value

    // Menu and dialog flags live in remember, so they survive recomposition but not a
    // configuration change.
    var filesMenuOpen by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    var showCreateSubScript by remember { mutableStateOf(false) }
    // A copy of manager.subScriptNames, refreshed only after loading and after creating a
    // sub-script; it is not observed.
    var subScripts by remember { mutableStateOf(emptySet<String>()) }
    // Maps a zero-based command index to that command's messages, one per line.
    var validationErrors by remember { mutableStateOf(emptyMap<Int, String>()) }

    // Runs once per manager; the names are read after load() returns so the Files menu lists what
    // was loaded.
    LaunchedEffect(manager) {
        manager.load()
        subScripts = manager.subScriptNames
    }

    // Errors point at row indices, so they are dropped as soon as the command list changes.
    LaunchedEffect(current.commands) {
        validationErrors = emptyMap()
    }

    // True for the main script and any sub-script; only these have a command list, so Add Command
    // is hidden for manifest and config.
    val editingCommands = current.selection == ScriptEditorSelection.Script ||
        current.selection is ScriptEditorSelection.SubScript

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            // Scrolls sideways when the buttons are wider than a narrow screen.
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The Box anchors the dropdown to the Files button.
            Box {
                TextButton(
                    onClick = { filesMenuOpen = true },
                    content = ComposableSingletonsScriptEditorPage.filesMenuButtonLabel
                )
                DropdownMenu(
                    expanded = filesMenuOpen,
                    onDismissRequest = { filesMenuOpen = false }
                ) {
                    // One item per ScriptEditorFile entry, titled by its lowercased name plus
                    // ".json", e.g. MANIFEST gives "manifest.json". Picking the manifest re-reads
                    // it on every pick, so the form starts from the manager's loaded values.
                    ScriptEditorFile.entries.forEach { file ->
                        DropdownMenuItem(
                            text = { Text(file.name.lowercase() + ".json") },
                            onClick = {
                                filesMenuOpen = false
                                manager.selectFile(file)
                                if (file == ScriptEditorFile.MANIFEST) {
                                    manifestManager.load()
                                }
                            }
                        )
                    }
                    // Sub-scripts follow the fixed files in name order; their loading runs in this
                    // page's coroutine scope, so it is launched, not called inline.
                    subScripts.sorted().forEach { name ->
                        DropdownMenuItem(
                            text = { Text("scripts/$name.json") },
                            onClick = {
                                filesMenuOpen = false
                                scope.launch { LoadSubScriptAction(manager, name)() }
                            }
                        )
                    }
                }
            }
            // Only opens CreateSubScriptDialog; creation happens in its onCreate below.
            TextButton(
                onClick = { showCreateSubScript = true },
                content = ComposableSingletonsScriptEditorPage.createSubScriptButtonLabel
            )
            if (editingCommands) {
                Button(
                    onClick = { showPicker = true },
                    content = ComposableSingletonsScriptEditorPage.addCommandButtonLabel
                )
            }
            // With the manifest selected, Save writes the manifest. Every other selection, config
            // included, validates current.commands instead.
            Button(
                onClick = {
                    if (current.selection == ScriptEditorSelection.Manifest) {
                        manifestManager.save()
                    } else {
                        // Valid clears old errors, then saves. Invalid stores the errors and skips
                        // saving, so nothing is written while any command fails.
                        when (val result = CommandValidator().validateScript(current.commands)) {
                            is ScriptValidationResult.Valid -> {
                                validationErrors = emptyMap()
                                manager.save()
                            }
                            is ScriptValidationResult.Invalid -> {
                                // Errors for the same row are joined one per line; e.g. two errors
                                // at index 2 with messages "a" and "b" give {2: "a\nb"}. The keys
                                // match the items index used below.
                                validationErrors = result.errors
                                    .groupBy { it.index }
                                    .mapValues { (_, errors) -> errors.joinToString("\n") { it.message } }
                            }
                        }
                    }
                }
            ) {
                Text(if (current.selection == ScriptEditorSelection.Manifest) "Save Manifest" else "Save")
            }
        }

        // Blank name or version are filtered out so no empty separators appear; e.g. name "Demo",
        // blank version and Script give "Demo  ·  script.json".
        Text(
            text = listOf(current.scriptName, current.scriptVersion, selectionTitle(current.selection))
                .filter { it.isNotBlank() }
                .joinToString("  ·  "),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 16.dp)
        )

        // The manager's own error (load, save or create) is shown apart from validation errors.
        current.errorMessage?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }
        // The count is of map keys, so it counts commands with errors, not individual messages.
        if (validationErrors.isNotEmpty()) {
            Text(
                text = "Script has ${validationErrors.size} invalid command(s).",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }

        val commands = current.commands
        // Room at the end of the list for the bottom bar drawn over the page.
        val listPadding = PaddingValues(bottom = BrowserBottomBarDefaults.MaximumHeight)
        // Only the two command lists get bottom padding for the bottom bar; manifest and config
        // bodies do not.
        when (val selection = current.selection) {
            ScriptEditorSelection.Manifest -> ManifestEditorContent(manifestManager)

            // Config has no editor here, only a placeholder item.
            ScriptEditorSelection.Config -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                item(content = ComposableSingletonsScriptEditorPage.configEditorPlaceholderItem)
            }

            ScriptEditorSelection.Script -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = listPadding) {
                // While loading, the list holds a single loading row and no commands.
                if (current.isLoading) {
                    item(content = ComposableSingletonsScriptEditorPage.loadingScriptItem)
                } else {
                    item(content = ComposableSingletonsScriptEditorPage.scriptCommandsHeaderItem)
                    // Keys pair position and type, e.g. "2:<type>"; the index keeps keys unique
                    // when types repeat. Inserting or deleting a row therefore changes the keys of
                    // every row after it.
                    items(
                        count = commands.size,
                        key = ItemKeyLambda({ index, command -> "$index:${command.type}" }, commands),
                        contentType = ItemContentTypeLambda(commands)
                    ) { index ->
                        Column {
                            // Receives the whole list and the State; the row picks out its own
                            // command and selection.
                            ScriptCommandItem(index, commands, manager, state)
                            // Null for rows without errors, and EditorRowError then draws nothing.
                            EditorRowError(validationErrors[index])
                        }
                    }
                }
            }

            is ScriptEditorSelection.SubScript -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = listPadding) {
                if (current.isLoading) {
                    item(content = ComposableSingletonsScriptEditorPage.loadingScriptItem)
                } else {
                    item(content = ComposableSingletonsScriptEditorPage.subScriptCommandsHeaderItem)
                    // The row content is built once per list composition and then called for each
                    // row with the item scope and index.
                    val itemContent = ScriptEditorCommandItem(commands, manager, state)
                    items(
                        count = commands.size,
                        key = ItemKeyLambda({ index, command -> "${selection.name}:$index:${command.type}" }, commands),
                        contentType = ItemContentTypeLambda(commands)
                    ) { index ->
                        Column {
                            itemContent(this@items, index)
                            EditorRowError(validationErrors[index])
                        }
                    }
                }
            }
        }
    }

    // The dialog closes before the new command is added; CommandFactory builds it from the chosen
    // definition.
    if (showPicker) {
        CommandPickerDialog(
            onDismiss = { showPicker = false },
            onSelect = { definition ->
                showPicker = false
                manager.addCommand(CommandFactory.create(definition))
            }
        )
    }

    if (showCreateSubScript) {
        // The dialog shows the manager's errorMessage, so a failed create keeps the dialog open
        // with the reason. Dismissing also clears that error.
        CreateSubScriptDialog(
            error = current.errorMessage,
            onDismiss = {
                showCreateSubScript = false
                manager.clearError()
            },
            onCreate = { name ->
                if (manager.createSubScript(name)) {
                    // On success the dialog closes and the menu names are refreshed from the
                    // manager before the new file is opened.
                    showCreateSubScript = false
                    subScripts = manager.subScriptNames
                    // The name typed is trimmed and a trailing ".json" removed before loading;
                    // e.g. " helper.json " loads "helper".
                    val created = name.trim().removeSuffix(".json")
                    scope.launch { LoadSubScriptAction(manager, created)() }
                }
            }
        )
    }
}

/**
 * Maps the selection to the path shown in the title; sub-scripts sit under "scripts/".
 */
private fun selectionTitle(selection: ScriptEditorSelection): String {
    return when (selection) {
        ScriptEditorSelection.Manifest -> "manifest.json"
        ScriptEditorSelection.Script -> "script.json"
        ScriptEditorSelection.Config -> "config.json"
        is ScriptEditorSelection.SubScript -> "scripts/${selection.name}.json"
    }
}

@Composable
private fun EditorRowError(message: String?) {
    // No message means no row at all, not an empty line.
    if (message == null) return
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 2.dp)
    )
}

/**
 * Wraps row content in a full-width card with side and vertical margins.
 */
@Composable
internal fun EditorCommandContainer(
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        content()
    }
}

/**
 * Selection comes from an untyped State: anything but a ScriptEditorState gives null, so no row is
 * selected. Tap and delete act on this index in the manager.
 */
@Composable
internal fun EditorCommandContent(
    item: ScriptCommand,
    index: Int,
    manager: ScriptEditorManager,
    state: State<*>
) {
    val selected = (state.value as? ScriptEditorState)?.selectedCommandIndex == index
    EditorCommandRow(
        command = item,
        index = index,
        selected = selected,
        manager = manager,
        onClick = { manager.selectCommand(index) },
        onDelete = { manager.deleteCommand(index) }
    )
}

/**
 * One command: its position, label and type, a delete button, and when selected the property
 * editor for the command's registry definition.
 */
@Composable
internal fun EditorCommandRow(
    command: ScriptCommand,
    index: Int,
    selected: Boolean,
    manager: ScriptEditorManager,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The background marks selection. The whole column is clickable, so taps that children do not
    // consume select the row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surfaceVariant
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Numbers are shown one-based; a null label falls back to the command type.
                Text(
                    text = "${index + 1}. ${command.label ?: command.type}",
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = if (command.status == CommandStatus.DISABLED) "${command.type} · disabled" else command.type,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            IconButton(
                onClick = onDelete,
                content = ComposableSingletonsScriptEditorPage.deleteCommandIcon
            )
        }
        if (selected) {
            // The definition is looked up by type in the picker registry and cached per type. An
            // unknown type yields null, which gives no properties and no timeout field.
            val definition = remember(command.type) {
                CommandRegistry.allForPicker().firstOrNull { it.type == command.type }
            }
            // Timeouts are kept in milliseconds under "timeout" by CommandFactory and edited in
            // seconds.
            val properties = definition?.properties.orEmpty() +
                if (definition?.supportsTimeout == true) {
                    // This extra property is appended after the definition's own properties, so it
                    // always shows last.
                    listOf(CommandProperty("timeout", "Timeout", CommandPropertyType.TEXT, isTimeout = true))
                } else {
                    emptyList()
                }
            // Variables are offered unless the definition is a control command, so a null
            // definition still allows one. Every change is sent to the manager with this row's
            // index.
            CommandPropertyEditor(
                command = command,
                properties = properties,
                supportsVariable = definition?.isControlCommand != true,
                onParameterChanged = { key, value -> manager.updateCommandParameter(index, key, value) },
                onVariableChanged = { manager.updateCommandVariable(index, it) },
                onLabelChanged = { manager.updateCommandLabel(index, it) }
            )
        }
    }
}

/**
 * A padded title above body text.
 */
@Composable
internal fun EditorPlaceholder(
    title: String,
    text: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = title, style = MaterialTheme.typography.titleMedium)
        Text(text = text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The "Commands" heading used as the first item of the command lists.
 */
@Composable
internal fun CommandsHeader() {
    Text(
        text = "Commands",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )
}
