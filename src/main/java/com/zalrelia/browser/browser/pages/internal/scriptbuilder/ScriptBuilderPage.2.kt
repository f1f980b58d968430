package com.zalrelia.browser.browser.pages.internal.scriptbuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.builder.manager.BuilderHistoryManager
import com.zalrelia.browser.automation.database.BuilderHistoryEntity
import com.zalrelia.browser.browser.pages.BrowserPageContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ScriptBuilderPage(context: BrowserPageContext) {
    var showDialog by remember { mutableStateOf(false) }
    var scriptName by remember { mutableStateOf("") }
    var scriptVersion by remember { mutableStateOf("1.0.0") }
    var scriptDescription by remember { mutableStateOf("") }
    var targetPackageName by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isCreating by remember { mutableStateOf(false) }
    val androidContext = LocalContext.current
    val scope = rememberCoroutineScope()
    val builderHistoryManager = remember(androidContext) {
        BuilderHistoryManager(androidContext)
    }

    var scriptHistory by remember { mutableStateOf<List<BuilderHistoryEntity>>(emptyList()) }
    
    // Load history when composable is first composed
    LaunchedEffect(builderHistoryManager) {
        scriptHistory = builderHistoryManager.getHistory()
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text(
                text = "Script Builder",
                style = MaterialTheme.typography.headlineMedium
            )
        }

        item {
            // Every field is reset when the dialog opens, so values and errors from an earlier
            // attempt never carry over.
            Button(
                onClick = {
                    showDialog = true
                    scriptName = ""
                    scriptVersion = "1.0.0"
                    scriptDescription = ""
                    targetPackageName = ""
                    error = null
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Create New Script")
            }
        }

        item {
            Text(
                text = "History",
                style = MaterialTheme.typography.titleMedium
            )
        }

        if (scriptHistory.isEmpty()) {
            item {
                Text("No scripts yet")
            }
        } else {
            // Rows are keyed by scriptId, so IDs must be unique within the history list, or the
            // lazy list will reject duplicate keys.
            items(scriptHistory, key = { it.scriptId }) { entity ->
                ScriptBuilderHistoryCard(
                    script = entity,
                    onEdit = {
                        scope.launch {
                            // A blank ID would produce an editor route with no ID, so it is
                            // reported with a toast instead.
                            if (entity.scriptId.isNotBlank()) {
                                context.showInternalPage("script_editor?scriptId=${entity.scriptId}")
                            } else {
                                context.showToast("Error: Script ID not found.")
                            }
                        }
                    },
                    onDelete = {
                        scope.launch {
                            // The list is reloaded from the manager after deletion instead of
                            // removing the row locally, so the UI reflects what was actually
                            // stored.
                            builderHistoryManager.deleteBuilderProject(entity.scriptId)
                            scriptHistory = builderHistoryManager.getHistory()
                            context.showToast("Deleted script: ${entity.name}")
                        }
                    }
                )
            }
        }
    }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isCreating) {
                    showDialog = false
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // Clear previous error
                            error = null

                            // Validate inputs
                            if (scriptName.isBlank()) {
                                error = "Script name is required"
                                return@launch
                            }
                            // Version is checked before any file or history work, so an invalid
                            // version leaves no directory behind.
                            if (!isValidSemanticVersion(scriptVersion)) {
                                error = "Version must be in format: major.minor.patch (e.g., 1.0.0)"
                                return@launch
                            }

                            // This check also runs on an empty package field, so a target package
                            // must be entered and installed before anything is written to disk.
                            if (androidContext.isPackageInstalled(targetPackageName).not()){
                                error = "Package not installed"
                                return@launch
                            }

                            // Generate script ID from name (lowercase, replace spaces with underscores)
                            val scriptId =
                                scriptName.lowercase().replace(" ", "_").replace("[^a-z0-9_]".toRegex(), "")
                            // A name made only of punctuation or non-ASCII letters, such as "!!!",
                            // reduces to an empty ID, so it is rejected here rather than creating
                            // an unnamed directory.
                            if (scriptId.isBlank()) {
                                error = "Script name must contain valid characters"
                                return@launch
                            }

                            // Set loading state
                            isCreating = true
                            // The finally block clears the loading flag on every exit, including
                            // the early return and any exception thrown, so the dialog's buttons
                            // and fields never stay disabled.
                            try {
                                val directoryResult = createDirectory(scriptId)
                                if (directoryResult.isOk().not()) {
                                    isCreating = false
                                    showDialog = false
                                    error =
                                        "Failed to create script directory: ${directoryResult.peekError()}"
                                    return@launch
                                }
                                val fileResult = directoryResult.peekValue().resolve("manifest.json")
                                // An existing manifest is left untouched, so recreating a script
                                // with an ID already on disk keeps its earlier manifest instead of
                                // overwriting it.
                                if (fileResult.exists().not()) {
                                    fileResult.writeText(getManifest(scriptId).toJson())
                                }
                                // Navigation to the editor happens before the history row is saved
                                // and the list refreshed, so those steps run while the editor page
                                // is being shown.
                                context.showInternalPage("script_editor?scriptId=$scriptId")
                                builderHistoryManager.saveBuilderProject(
                                    scriptId,
                                    scriptName = scriptName,
                                    version = scriptVersion,
                                    description = scriptDescription,
                                    targetPackageName = targetPackageName,
                                    createdAt = System.currentTimeMillis(),
                                    lastEditedAt = System.currentTimeMillis()
                                )
                                // Refresh the history list
                                scriptHistory = builderHistoryManager.getHistory()
                                showDialog = false
                                context.showToast("Created $scriptId")
                            } finally {
                                isCreating = false
                            }
                        }
                    },
                    enabled = !isCreating
                ) {
                    Text(if (isCreating) "Creating..." else "Create")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        showDialog = false
                    },
                    enabled = !isCreating
                ) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Create New Script")
            },
            text = {
                Column {
                    OutlinedTextField(
                        value = scriptName,
                        onValueChange = { scriptName = it },
                        label = { Text("Script Name") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreating,
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = scriptVersion,
                        onValueChange = { scriptVersion = it },
                        label = { Text("Version") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreating,
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = scriptDescription,
                        onValueChange = { scriptDescription = it },
                        label = { Text("Description") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreating,
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))

                    OutlinedTextField(
                        value = targetPackageName,
                        onValueChange = { targetPackageName = it },
                        label = { Text("Target Package Name") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreating,
                        singleLine = true
                    )

                    // The Elvis fallback only satisfies the type checker, because a delegated
                    // state property cannot be smart-cast after the null check.
                    if (error != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = error ?: "",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        )
    }
}

@Composable
private fun ScriptBuilderHistoryCard(
    script: BuilderHistoryEntity,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Text(
                text = script.name,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Version ${script.version}",
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Dates
            Text(
                text = "Created: ${formatBuilderTime(script.createdAt)}",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Last edited: ${formatBuilderTime(script.lastEditedAt)}",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                Button(
                    onClick = onEdit,
                    ) {
                    Text("Edit")
                }
                Spacer(modifier = Modifier.width(8.dp))
                OutlinedButton(
                    onClick = onDelete,
                    ) {
                    Text("Delete")
                }
            }
        }
    }
}

/**
 * A new formatter is built per call because SimpleDateFormat is not thread-safe; the pattern
 * follows the device locale, for example "Mar 05, 2024 14:30".
 */
private fun formatBuilderTime(timestamp: Long): String {
    val sdf = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
    return sdf.format(Date(timestamp))
}
