/*
 * Renders the automation management page: it lists installed scripts from AutomationManager's
 * state flows and shows a status card with Start or Stop for the running or enabled script. Each
 * package card can be enabled or disabled, edited, exported, logged out or uninstalled. Export is
 * a two-step hand-off: ExportScriptAction receives the create-document launcher and the
 * pending-export state, and the launcher callback then checks that file and copies it on the IO
 * dispatcher through exportPbxPackage. Import picks any content and passes its Uri to
 * importAutomationPackage on IO. Uninstall and logout first open confirmation dialogs, and the
 * helpers they call get the dialog state through MutableState adapters that forward to local
 * remembered variables.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Holds page-local UI state across recompositions with remember and recomposes whenever one of
 * AutomationManager's collected flows emits.
 */
@Composable
fun BrowserAutomationPage(
    context: BrowserPageContext
) {

    // Drives both the empty-state message and the keyed package list further down.
    val installedScripts by AutomationManager
        .installedScripts
        .collectAsState()

    val enabledScript by AutomationManager
        .enabledScript
        .collectAsState()

    // A non-null running script takes precedence over the enabled script in the status card.
    val runningScript by AutomationManager
        .runningScript
        .collectAsState()

    // Coroutines launched from this scope are cancelled when the page leaves composition,
    // including in-flight export and import work.
    val scope = rememberCoroutineScope()

    val androidContext = LocalContext.current

    // Kept as a State object rather than only a delegated var because ExportScriptAction at 398
    // needs the holder itself; the delegated var at 73 reads and writes the same state.
    val pendingExportFileState = remember {
        mutableStateOf<File?>(null)
    }
    var pendingExportFile by pendingExportFileState
    // While non-null, the logout confirmation dialog at 471 is shown for this script.
    var pendingLogout by remember {
        mutableStateOf<AutomationScript?>(null)
    }
    // Only reaches logoutAutomationScript, through the adapter at 492; nothing else in this
    // composable reads it.
    var loginStateVersion by remember {
        mutableStateOf(0)
    }

    // The callback receives the destination Uri chosen by the user, or null when the picker is
    // cancelled; the MIME type only hints at the document to create.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri == null) {
            // On cancel the temporary package is removed if it still exists, so it does not
            // linger; a failed delete is logged and not rethrown.
            Log.d("PBX_EXPORT", "Export cancelled by user.")
            try {
                pendingExportFile?.takeIf { it.exists() }?.delete()
            } catch (t: Throwable) {
                Log.w("PBX_EXPORT", "Failed to delete cancelled export file.", t)
            }
            // Clearing the pending file here stops a later callback from picking up a stale
            // package.
            pendingExportFile = null
            return@rememberLauncherForActivityResult
        }

        // Snapshot into a local so every check below and the copy all use the same File, even if
        // the state changes meanwhile.
        val file = pendingExportFile
        if (file == null) {
            // The pending state is already null here, so only the toast is needed.
            Log.e("PBX_EXPORT", "Export destination selected but pending PBX file is null.")
            Toast.makeText(
                androidContext,
                "Export failed: temporary PBX file is missing.",
                Toast.LENGTH_LONG
            ).show()
            return@rememberLauncherForActivityResult
        }

        // The checks run in order (exists, then is a regular file, then non-empty), and each
        // failure clears the pending state, shows a toast and stops before any copy.
        if (!file.exists()) {
            Log.e("PBX_EXPORT", "Export source file does not exist: ${file.absolutePath}")
            pendingExportFile = null
            Toast.makeText(
                androidContext,
                "Export failed: PBX package was not found.",
                Toast.LENGTH_LONG
            ).show()
            return@rememberLauncherForActivityResult
        }

        if (!file.isFile) {
            Log.e("PBX_EXPORT", "Export source is not a file: ${file.absolutePath}")
            pendingExportFile = null
            Toast.makeText(
                androidContext,
                "Export failed: invalid PBX package.",
                Toast.LENGTH_LONG
            ).show()
            return@rememberLauncherForActivityResult
        }

        // The length is captured once and later passed to the copy as sourceSize; a zero-byte file
        // gets this far only if it exists and is a file, and it is then deleted.
        val sourceLength = file.length()
        if (sourceLength <= 0L) {
            Log.e("PBX_EXPORT", "Export source PBX is empty: ${file.absolutePath}")
            // A failed delete of the empty file is ignored on purpose, because the user is told
            // about the export failure either way.
            try {
                file.delete()
            } catch (_: Throwable) {
            }

            pendingExportFile = null
            Toast.makeText(
                androidContext,
                "Export failed: PBX package is empty.",
                Toast.LENGTH_LONG
            ).show()
            return@rememberLauncherForActivityResult
        }

        // These log lines record source path, size and destination before the copy begins, which
        // helps match a failed copy to its inputs.
        Log.d("PBX_EXPORT", "Starting export copy.")
        Log.d("PBX_EXPORT", "Source: ${file.absolutePath}")
        Log.d("PBX_EXPORT", "Source size: $sourceLength bytes")
        Log.d("PBX_EXPORT", "Destination Uri: $uri")

        // File and stream work blocks, so it runs on Dispatchers.IO instead of the main thread
        // that runs this callback.
        scope.launch(Dispatchers.IO) {
            exportPbxPackage(
                context = androidContext,
                uri = uri,
                sourceSize = sourceLength,
                sourceFile = file,
                pendingExportFileState = object : MutableState<File?> {
                    override var value: File?
                        get() = pendingExportFile
                        set(value) {
                            pendingExportFile = value
                        }

                    override fun component1(): File? = value
                    override fun component2(): (File?) -> Unit = { value = it }
                }
            )
        }
    }

    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->

        if (uri == null) return@rememberLauncherForActivityResult

        scope.launch(Dispatchers.IO) {

            importAutomationPackage(
                androidContext,
                uri
            )
        }
    }
    // While non-null, the uninstall confirmation dialog at 411 is shown for this script.
    var uninstallTarget by remember {
        mutableStateOf<AutomationScript?>(null)
    }

    // Items run top to bottom: header, action row, section title, status card, packages title,
    // optional empty message, then one card per script keyed by its id, so ids must be unique
    // within the list.
    LazyColumn(

        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),

        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {

        /*
         * Header
         */
        item {
            Text("Automation")
        }

        /*
         * Actions
         */
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Sends the current tab to the internal script-builder route instead of opening a
                // new tab.
                Button(
                    onClick = {
                        BrowserRouter.navigate(
                            context.tab.id,
                            "pbx://script-builder"
                        )
                    },
                    modifier = Modifier
                        .weight(1f),
                    content = ComposableSingletonsBrowserAutomationPage.buildScriptButtonLabel
                )

                Spacer(
                    modifier = Modifier
                        .width(8.dp)
                )

                // Both buttons take weight 1f, so with the 8dp spacer between them they split the
                // row width equally.
                OutlinedButton(
                    onClick = {
                        importLauncher.launch(
                            "*/*"
                        )
                    },
                    modifier = Modifier
                        .weight(1f),
                    content = ComposableSingletonsBrowserAutomationPage.importScriptButtonLabel
                )
            }
        }

        item {
            Text(
                text = "Installed automations"
            )
        }

        /*
         * Active automation status
         */
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Two cases: a running script shows its details and a Stop button; otherwise
                    // the card shows the enabled script or a hint, followed by Start.
                    if (runningScript != null) {
                        val script = runningScript!!
                        Text(
                            text = script.name,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(
                            modifier = Modifier
                                .height(4.dp)
                        )
                        Text(
                            text = "Version ${script.version}",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(
                            modifier = Modifier
                                .height(8.dp)
                        )
                        Text(
                            text = "Running",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(
                            modifier = Modifier
                                .height(16.dp)
                        )
                        Button(
                            onClick = {
                                AutomationManager.stop()
                            },
                            modifier = Modifier
                                .fillMaxWidth(),
                            content = ComposableSingletonsBrowserAutomationPage.stopButtonLabel
                        )
                    } else {
                        // Both branches end with a 16dp spacer, which keeps the Start button at
                        // the same offset from the text above it.
                        if (enabledScript != null) {
                            val script = enabledScript!!
                            Text(
                                text = script.name,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(
                                modifier = Modifier
                                    .height(4.dp)
                            )
                            Text(
                                text = "Version ${script.version}",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(
                                modifier = Modifier
                                    .height(16.dp)
                            )
                        } else {
                            Text(
                                text = "No automation enabled",
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Spacer(
                                modifier = Modifier
                                    .height(4.dp)
                            )
                            Text(
                                text = "Enable an automation below to start it.",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(
                                modifier = Modifier
                                    .height(16.dp)
                            )
                        }
                        // Start is disabled until a script is enabled, and it passes the current
                        // tab to AutomationManager.
                        Button(
                            onClick = {
                                AutomationManager.start(
                                    context.tab
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth(),
                            enabled = enabledScript != null,
                            content = ComposableSingletonsBrowserAutomationPage.startButtonLabel
                        )

                    }
                }
            }
        }

        item {
            Text(
                text = "Packages"
            )
        }

        /*
         * Empty state
         */
        if (installedScripts.isEmpty()) {
            // Shown only when the installed list is empty; the keyed items call below then emits
            // nothing.
            item {
                Text(
                    text = "No automations installed"
                )
            }
        }

        /*
         * Installed packages
         */
        items(
            installedScripts,
            key = { it.id }
        ) { script ->
            AutomationPackageCard(
                script = script,
                onEnableChanged = { enabled ->
                    if (enabled) {
                        // The switch is drawn from script.enabled, so a toggle only shows as
                        // changed once AutomationManager publishes an updated script list.
                        scope.launch {
                            AutomationManager.enable(
                                script.id
                            )
                        }
                    } else {
                        scope.launch {
                            AutomationManager.disable(script.id)
                        }
                    }
                },
                onEdit = {
                    if (script.source != ScriptSource.MARKETPLACE) {
                        // The marketplace check repeats the one in AutomationPackageCard at 607,
                        // so these actions stay blocked even if the callback is invoked some other
                        // way.
                        OpenScriptEditorAction(context, script).invoke()
                    }
                },
                onExport = {
                    if (script.source != ScriptSource.MARKETPLACE) {
                        // The launcher and the pending-export state are passed in so that the file
                        // this action prepares can be finished by the launcher callback at 81.
                        ExportScriptAction(script, scope, androidContext, exportLauncher, pendingExportFileState).invoke()
                    }
                },
                onLogout = {
                    pendingLogout =
                        script
                },
                onUninstall = {
                    uninstallTarget = script
                }
            )
        }
    }
    // Dismissing the dialog or pressing Cancel clears uninstallTarget, which removes the dialog on
    // the next composition.
    uninstallTarget?.let { script ->
        AlertDialog(
            onDismissRequest = {
                uninstallTarget = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {

                            // The adapter forwards to uninstallTarget, so the helper can read or
                            // clear the dialog's target from inside the coroutine.
                            uninstallAutomationScript(
                                script,
                                object : MutableState<AutomationScript?> {
                                    override var value: AutomationScript?
                                        get() = uninstallTarget
                                        set(value) {
                                            uninstallTarget = value
                                        }

                                    override fun component1(): AutomationScript? = value
                                    override fun component2(): (AutomationScript?) -> Unit = { value = it }
                                }
                            )
                        }
                    }
                ) {
                    Text(
                        text = "Uninstall"
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        uninstallTarget = null
                    }
                ) {
                    Text(
                        text = "Cancel"
                    )
                }
            },
            title = {
                Text(
                    text = "Uninstall automation"
                )
            },
            text = {
                Text(
                    text = buildString {
                        // For a script named Foo this builds: Are you sure you want to uninstall
                        // "Foo"?
                        append("Are you sure you want to uninstall ")
                        append("\"")
                        append(script.name)
                        append("\"?")
                    }
                )
            }
        )
    }

    // Built like the uninstall dialog; here the confirm action hands two state adapters to
    // logoutAutomationScript.
    pendingLogout?.let { script ->
        AlertDialog(
            onDismissRequest = {
                pendingLogout = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The first adapter forwards to pendingLogout and the second to
                            // loginStateVersion, so the helper can close the dialog and change the
                            // version counter.
                            logoutAutomationScript(
                                script,
                                logoutScriptState = object : MutableState<AutomationScript?> {
                                    override var value: AutomationScript?
                                        get() = pendingLogout
                                        set(value) {
                                            pendingLogout = value
                                        }

                                    override fun component1(): AutomationScript? = value
                                    override fun component2(): (AutomationScript?) -> Unit = { value = it }
                                },
                                loginStateVersionState = object : MutableState<Int> {
                                    override var value: Int
                                        get() = loginStateVersion
                                        set(value) {
                                            loginStateVersion = value
                                        }

                                    override fun component1(): Int = value
                                    override fun component2(): (Int) -> Unit = { value = it }
                                }
                            )
                        }
                    }
                ) {
                    Text("Logout")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pendingLogout = null
                    }
                ) {
                    Text("Cancel")
                }
            },
            title = {
                Text(
                    text = buildString {
                        // For a script named Foo the title reads: Logout from Foo?
                        append("Logout from ")
                        append(script.name)
                        append("?")
                    }
                )
            },
            text = {
                Text("Saved login data for this automation will be removed.")
            }
        )
    }

}

/**
 * Draws one package and owns no state of its own; every action is a callback supplied by
 * BrowserAutomationPage. Its login status is read from AutomationManager on each composition and
 * decides whether the logout icon appears. Marketplace scripts get no edit or export icons, while
 * the uninstall icon is always present.
 */
@Composable
fun AutomationPackageCard(
    script: AutomationScript,
    onEnableChanged: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onExport: () -> Unit,
    onLogout: () -> Unit,
    onUninstall: () -> Unit
) {
    // Read directly during composition rather than collected as state; it decides only whether the
    // logout icon at 617 is shown.
    val loggedIn = AutomationManager.isLoggedIn(script.id)

    Card(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the text column take all width left over after the switch, which
                // keeps the switch at the end of the row.
                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = script.name,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(
                        modifier = Modifier
                            .height(3.dp)
                    )
                    Text(
                        text = "Version ${script.version}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(
                        modifier = Modifier
                            .height(3.dp)
                    )
                    Text(
                        text = script.author,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The checked value comes from the script model, and changes are only forwarded,
                // so the switch reflects whatever AutomationManager publishes next.
                Switch(
                    checked = script.enabled,
                    onCheckedChange = onEnableChanged
                )
            }
            Spacer(
                modifier = Modifier
                    .height(10.dp)
            )
            // Shows the enum constant's name verbatim as the source label.
            Text(
                text = script.source.name,
                style = MaterialTheme.typography.labelMedium
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Edit and export are offered only for scripts whose source is not MARKETPLACE.
                if (script.source != ScriptSource.MARKETPLACE) {
                    IconButton(
                        onClick = onEdit,
                        content = ComposableSingletonsBrowserAutomationPage.editIcon
                    )
                    IconButton(
                        onClick = onExport,
                        content = ComposableSingletonsBrowserAutomationPage.exportIcon
                    )
                }
                if (loggedIn) {
                    IconButton(
                        onClick = onLogout,
                        content = ComposableSingletonsBrowserAutomationPage.logoutIcon
                    )
                }
                // Uninstall is offered for every source; confirmation happens in the parent's
                // dialog.
                IconButton(
                    onClick = onUninstall,
                    content = ComposableSingletonsBrowserAutomationPage.uninstallIcon
                )
            }
        }
    }
}
