/*
 * Renders one automation script row in a lazy list by looking up the script at the given index and
 * wrapping each card action in a listener object. The listeners are remembered against the script
 * and their collaborators, so recomposing with the same inputs reuses them. Export, logout and
 * uninstall work through mutable states owned by the caller, which lets the surrounding page react
 * to a pending file or a chosen script.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.browser.pages.BrowserPageContext
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class AutomationItemContent(
    private val items: List<AutomationScript>,
    private val scope: CoroutineScope,
    private val context: BrowserPageContext,
    private val androidContext: Context,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingExportFileState: MutableState<File?>,
    private val logoutScriptState: MutableState<AutomationScript?>,
    private val uninstallScriptState: MutableState<AutomationScript?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so the indexes passed in must stay within this list's
        // size.
        val script = items[index]

        val onEnableChanged = remember(scope, script) {
            AutomationToggleListener(scope, script)
        }
        val onEdit = remember(context, script) {
            OpenScriptEditorAction(context, script)
        }
        // The pending-export state is not a remember key, so swapping only that state object does
        // not rebuild the action.
        val onExport = remember(
            script,
            scope,
            androidContext,
            exportLauncher
        ) {
            ExportScriptAction(
                script = script,
                scope = scope,
                androidContext = androidContext,
                exportLauncher = exportLauncher,
                pendingExportFile = pendingExportFileState
            )
        }

        val onLogout = remember(script) {
            SetLogoutScriptAction(script, logoutScriptState)
        }

        val onUninstall = remember(script) {
            SetUninstallScriptAction(script, uninstallScriptState)
        }

        AutomationPackageCard(
            script = script,
            onEnableChanged = onEnableChanged,
            onEdit = onEdit,
            onExport = onExport,
            onLogout = onLogout,
            onUninstall = onUninstall
        )
    }
}
