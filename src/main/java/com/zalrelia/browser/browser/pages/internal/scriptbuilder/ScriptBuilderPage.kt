/*
 * Renders the internal script builder page: a list of previously built scripts loaded from
 * BuilderHistoryManager, plus a floating button that opens a dialog for creating a new script. The
 * page owns all state as remembered MutableState values and hands the field states to the dialog,
 * which validates them and calls back so the page can run ScriptBuilderManager.createScript in its
 * coroutine scope. On success the history is reloaded, the dialog closes and the tab is routed to
 * the script editor with the new id; on failure the message is shown inside the dialog. Deleting a
 * card reloads the history the same way.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FabPosition
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.builder.manager.BuilderHistoryManager
import com.zalrelia.browser.automation.builder.manager.ScriptBuilderManager
import com.zalrelia.browser.automation.database.BuilderHistoryEntity
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarDefaults
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Uses the page context only for its tab, which keys the history load and supplies the id that
 * editor navigation targets.
 */
@Composable
internal fun ScriptBuilderPage(
    context: BrowserPageContext
) {

    val androidContext = LocalContext.current

    val coroutineScope =
        rememberCoroutineScope()

    // Wrapped in remember so the manager is built once for this page's composition rather than on
    // every recomposition.
    val historyManager = remember {

        BuilderHistoryManager(
            androidContext
        )
    }

    // Starts empty until the LaunchedEffect below fills it, so the first frame shows the empty
    // state even when saved scripts exist.
    val history = remember {
        mutableStateOf(
            emptyList<BuilderHistoryEntity>()
        )
    }

    val showCreateDialog = remember {
        mutableStateOf(false)
    }

    val scriptName = remember {
        mutableStateOf("")
    }

    // The default is prefilled and already passes isValidSemanticVersion, so only a name is needed
    // before creating.
    val scriptVersion = remember {
        mutableStateOf("1.0.0")
    }

    val developerName = remember {
        mutableStateOf("")
    }

    val company = remember {
        mutableStateOf("")
    }

    // True while createScript runs; the dialog then disables its fields and buttons and ignores
    // outside dismissal.
    val creatingScript = remember {
        mutableStateOf(false)
    }

    // Holds either a validation message set by the dialog or the failure message from
    // createScript; null hides the error text.
    val createError = remember {
        mutableStateOf<String?>(null)
    }

    // Keyed on the tab, so the history is loaded again when the page is shown for a different tab,
    // and the load is cancelled if the page leaves composition.
    LaunchedEffect(context.tab) {

        history.value =
            historyManager.getHistory()
    }

    val items =
        history.value

    BrowserPageScaffold(
        title = "Script Builder",
        floatingActionButton = {

            FloatingActionButton(

                onClick = {

                    showCreateDialog.value = true
                }
            ) {

                Icon(

                    imageVector =
                        Icons.Default.Add,

                    contentDescription =
                        "Create Script"
                )
            }
        }
    ) { padding ->

        if (items.isEmpty()) {

            ScriptBuilderEmptyState(
                modifier =
                    Modifier.padding(padding)
            )

        } else {

            // Bottom padding equals the bottom bar's maximum height, so the last card can scroll
            // clear of the bar drawn over the page.
            LazyColumn(
                modifier =
                    Modifier.padding(padding),
                contentPadding =
                    PaddingValues(start = 20.dp, end = 20.dp, bottom = BrowserBottomBarDefaults.MaximumHeight),
                verticalArrangement =
                    Arrangement.spacedBy(16.dp)
            ) {

                items(items) { script ->

                    ScriptBuilderHistoryCard(
                        script,
                        {

                            // The editor route carries the script id as a query parameter; the
                            // same route is used after a successful create.
                            BrowserRouter.navigate(
                                context.tab.id,
                                "pbx://script-editor?id=${script.scriptId}"
                            )
                        },
                        {

                            // Delete and reload run in sequence inside one coroutine, so
                            // getHistory only reads after delete has returned.
                            coroutineScope.launch {

                                historyManager.delete(
                                    script.scriptId
                                )

                                history.value =
                                    historyManager.getHistory()
                            }
                        }
                    )
                }
            }
        }
    }

    // Drawn beside the scaffold rather than inside it; it renders nothing unless showCreateDialog
    // is true.
    ScriptBuilderCreateDialog(

        visible =
            showCreateDialog.value,

        scriptName =
            scriptName,

        scriptVersion =
            scriptVersion,

        developerName =
            developerName,

        company =
            company,

        creatingScript =
            creatingScript,

        createError =
            createError,

        onDismiss = {

            showCreateDialog.value =
                false
        },

        onCreateClicked = {

            coroutineScope.launch {

                // Set before the call so the dialog locks itself during creation; both the success
                // and the failure branch reset it.
                creatingScript.value =
                    true

                // Clears any message left from an earlier attempt before the new one starts.
                createError.value =
                    null

                // A fresh ScriptBuilderManager is built for each create; createScript returns a
                // Result whose success value is the new script's id.
                ScriptBuilderManager(androidContext)
                    .createScript(
                        scriptName.value,
                        scriptVersion.value,
                        developerName.value,
                        company.value
                    )
                    .onSuccess { scriptId ->

                        history.value =
                            historyManager.getHistory()

                        // Only visibility is reset, so the field states keep their text and
                        // reopening the dialog shows the last inputs.
                        showCreateDialog.value =
                            false

                        creatingScript.value =
                            false

                        // Navigation happens after the history reload, so the list is current when
                        // the user returns to this page.
                        BrowserRouter.navigate(
                            context.tab.id,
                            "pbx://script-editor?id=$scriptId"
                        )
                    }
                    .onFailure { error ->

                        createError.value =
                            error.message ?: "Unable to create script."

                        // The dialog stays open with the error shown, so the user can change the
                        // inputs and press Create again.
                        creatingScript.value =
                            false
                    }
            }
        }
    )
}

/**
 * Uses a plain headline Text with 20 dp padding as the top bar instead of an app bar.
 */
@Composable
private fun BrowserPageScaffold(
    title: String,
    floatingActionButton: @Composable () -> Unit,
    content: @Composable (PaddingValues) -> Unit
) {
    Scaffold(
        topBar = {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(20.dp)
            )
        },
        // The bottom bar is drawn over the page's bottom edge and its toggle over the end corner,
        // so the button is lifted above the bar at the start side.
        floatingActionButton = {
            Box(modifier = Modifier.padding(bottom = BrowserBottomBarDefaults.MaximumHeight)) {
                floatingActionButton()
            }
        },
        floatingActionButtonPosition = FabPosition.Start,
        // The browser screen already keeps clear of the system bars.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        content = content
    )
}

/**
 * Fills the space the scaffold gives it and centres a single message inside.
 */
@Composable
private fun ScriptBuilderEmptyState(
    modifier: Modifier
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text("No scripts yet")
    }
}

/**
 * The fields' states belong to the page; the dialog only checks them before handing over to
 * onCreateClicked, and locks itself while creatingScript is set.
 */
@Composable
private fun ScriptBuilderCreateDialog(
    visible: Boolean,
    scriptName: MutableState<String>,
    scriptVersion: MutableState<String>,
    developerName: MutableState<String>,
    company: MutableState<String>,
    creatingScript: MutableState<Boolean>,
    createError: MutableState<String?>,
    onDismiss: () -> Unit,
    onCreateClicked: () -> Unit
) {
    // Returning early removes the AlertDialog from composition entirely while it is hidden.
    if (!visible) return

    // The lambdas below capture this snapshot; a change to creatingScript recomposes the dialog
    // and so refreshes them.
    val isCreating = creatingScript.value

    AlertDialog(
        onDismissRequest = {
            if (!isCreating) {
                // Tapping outside or pressing back only closes the dialog while no creation is in
                // progress.
                onDismiss()
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    createError.value = null
                    // Version is checked before the manager is called, so an invalid version
                    // leaves no directory behind.
                    when {
                        // Checks run in order and stop at the first failure; a blank name with
                        // version "1.0" reports only the name error.
                        scriptName.value.isBlank() ->
                            createError.value = "Script name is required"

                        !isValidSemanticVersion(scriptVersion.value) ->
                            createError.value = "Version must be in format: major.minor.patch (e.g., 1.0.0)"

                        else -> onCreateClicked()
                    }
                },
                enabled = !isCreating
            ) {
                // The label switches while creatingScript is true, giving feedback that the click
                // was taken.
                Text(if (isCreating) "Creating..." else "Create")
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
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
                // Every field receives the same lock flag, so no input can be edited while
                // creation runs.
                ScriptBuilderField(scriptName, "Script Name", isCreating)
                Spacer(Modifier.height(10.dp))
                ScriptBuilderField(scriptVersion, "Version", isCreating)
                Spacer(Modifier.height(10.dp))
                ScriptBuilderField(developerName, "Developer", isCreating)
                Spacer(Modifier.height(10.dp))
                ScriptBuilderField(company, "Company", isCreating)

                // Appears under the fields for both validation errors and creation failures, since
                // both write to createError.
                createError.value?.let { error ->
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    )
}

@Composable
private fun ScriptBuilderField(
    value: MutableState<String>,
    label: String,
    isCreating: Boolean
) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isCreating,
        singleLine = true
    )
}

/**
 * Trims first, then requires exactly three dot-separated digit groups: " 1.2.3 " and "10.0.0"
 * pass, while "1.0", "1.0.0-beta" and "v1.0.0" fail. The page passes the untrimmed value on to
 * createScript.
 */
private fun isValidSemanticVersion(version: String): Boolean {
    return version.trim().matches(Regex("""\d+\.\d+\.\d+"""))
}

/**
 * Shows one history entry with its name, version and both timestamps; Edit and Delete only invoke
 * the lambdas, and the page decides what they do.
 */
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
 * Builds a new formatter on each call using the device's default locale and time zone; the
 * timestamp is epoch milliseconds, so 0 renders as "Jan 01, 1970 00:00" in an English locale at
 * UTC.
 */
private fun formatBuilderTime(timestamp: Long): String {
    val sdf = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
    return sdf.format(Date(timestamp))
}
