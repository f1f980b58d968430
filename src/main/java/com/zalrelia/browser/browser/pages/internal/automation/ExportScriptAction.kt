/*
 * Packages a script's directory into a temporary .pbx file on the IO dispatcher, then starts a
 * document launcher with the script's name as the suggested file name. The built file is stored in
 * pendingExportFile before the launcher starts, so the launcher's result handling can read it. On
 * failure the temp file is deleted and a toast shows the errors.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.storage.AutomationScriptPackageBuilder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExportScriptAction(
    private val script: AutomationScript,
    private val scope: CoroutineScope,
    private val androidContext: Context,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingExportFile: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            // The temp file goes in the app cache directory with a generated unique name, so
            // repeated exports do not overwrite each other.
            val outputFile = File.createTempFile("pbx_export_", ".pbx", androidContext.cacheDir)
            try {
                val result = AutomationScriptPackageBuilder.build(
                    script.directory,
                    outputFile,
                )
                // A null outputFile counts as failure even when success is true. The errors are
                // joined by newlines, and "Unknown error" is shown if that text is blank.
                if (!result.success || result.outputFile == null) {
                    outputFile.delete()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            androidContext,
                            "Export failed: ${result.errors.joinToString("\n").ifBlank { "Unknown error" }}",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    return@launch
                }
                // Switches to Main for the state write and the launcher call, as is done for the
                // toasts.
                withContext(Dispatchers.Main) {
                    pendingExportFile.value = result.outputFile
                    exportLauncher.launch("${script.name}.pbx")
                }
            } catch (error: Throwable) {
                // An exception thrown while building also deletes the temp file, and the toast
                // shows the exception message.
                outputFile.delete()
                withContext(Dispatchers.Main) {
                    Toast.makeText(androidContext, "Export failed: ${error.message ?: "Unknown error"}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
