package com.zalrelia.browser.browser.pages.internal.scriptbuilder

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zalrelia.browser.automation.builder.manager.BuilderHistoryManager
import com.zalrelia.browser.automation.builder.manager.ScriptBuilderManager
import com.zalrelia.browser.automation.database.BuilderHistoryEntity
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext
import kotlinx.coroutines.launch

/**
 * Lists the saved script history, opens the script editor for a chosen item and creates new
 * scripts through a dialog. The form fields are kept here so their text survives while the dialog
 * is hidden.
 */
@Composable
internal fun ScriptBuilderPage(
    context: BrowserPageContext
) {

    val androidContext = LocalContext.current

    val coroutineScope =
        rememberCoroutineScope()

    val historyManager = remember {

        BuilderHistoryManager(
            androidContext
        )
    }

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

    val scriptVersion = remember {
        mutableStateOf("")
    }

    val developerName = remember {
        mutableStateOf("")
    }

    val company = remember {
        mutableStateOf("")
    }

    val creatingScript = remember {
        mutableStateOf(false)
    }

    val createError = remember {
        mutableStateOf<String?>(null)
    }

    // Keyed on the tab, so the history reloads when the page is shown for a different tab, not on
    // every recomposition.
    LaunchedEffect(context.tab) {

        history.value =
            historyManager.getHistory()
    }

    val items =
        history.value

    BrowserPageScaffold(
        title = "Script Builder",
        floatingActionButton = {

            androidx.compose.material3.FloatingActionButton(

                onClick = {

                    showCreateDialog.value = true
                }
            ) {

                androidx.compose.material3.Icon(

                    imageVector =
                        Icons.Default.Add,

                    contentDescription =
                        "Create Script"
                )
            }
        }
    ) { padding ->

        if (items.isEmpty()) {

            // The empty state only appears when the list is empty, which includes the first frame
            // before the history has loaded.
            ScriptBuilderEmptyState(
                modifier =
                    Modifier.padding(padding)
            )

        } else {

            LazyColumn(
                modifier =
                    Modifier.padding(padding)
            ) {

                items(items) { script ->

                    ScriptBuilderHistoryCard(
                        script,
                        {

                            BrowserRouter.navigate(
                                context.tab.id,
                                "pbx://script-editor?id=${script.scriptId}"
                            )
                        },
                        {

                            // Deletes first, then re-reads the list so the card disappears only
                            // after the delete has finished.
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

                creatingScript.value =
                    true

                createError.value =
                    null

                // Only sets the create state, clears any old error, then calls the manager; the
                // dialog can read the flag to block a second create while this one runs.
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

                        showCreateDialog.value =
                            false

                        creatingScript.value =
                            false

                        // Navigates only after the history is refreshed and the dialog is closed,
                        // so going back shows the new script in the list.
                        BrowserRouter.navigate(
                            context.tab.id,
                            "pbx://script-editor?id=$scriptId"
                        )
                    }
                    .onFailure { error ->

                        createError.value =
                            error.message ?: "Unable to create script."

                        // Clears the flag on failure too, otherwise the dialog would stay stuck in
                        // its creating state while the error message shows.
                        creatingScript.value =
                            false
                    }
            }
        }
    )
}
