/*
 * Copies a user-picked document into a temporary file in the cache directory, passes that file to
 * AutomationManager.importPackage, and reports the outcome with a toast. A null stream or any
 * throwable becomes a failure toast, and the temporary file is deleted whatever happens.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.zalrelia.browser.automation.manager.AutomationManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importAutomationPackage(
    context: Context,
    uri: Uri
) {
    // This call sits outside the try, so if it throws, the exception reaches the caller with no
    // toast and no cleanup.
    val tempFile = File.createTempFile("pbx_import_", ".pbx", context.cacheDir)

    try {
        // Copy the selected document into a cache file so the manager can read it as a regular file.
        context.contentResolver.openInputStream(uri)?.use { input ->
            tempFile.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: error("Unable to read selected file.")

        val result = AutomationManager.importPackage(tempFile)

        // Toasts are shown on the main dispatcher because this suspend function may be running on
        // another thread.
        withContext(Dispatchers.Main) {
            if (!result.success) {
                // The errors are joined with newlines, so an empty error list gives a blank
                // message and falls back to "Unknown error".
                Toast.makeText(
                    context,
                    "Import failed: ${result.errors.joinToString("\n").ifBlank { "Unknown error" }}",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    context,
                    "Automation imported successfully.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (throwable: Throwable) {
        // This catches the failed-read error raised above as well as anything importPackage
        // throws.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "Import failed: ${throwable.message ?: "Unknown error"}",
                Toast.LENGTH_LONG
            ).show()
        }
    } finally {
        // Failures while removing the temporary file are ignored.
        runCatching { tempFile.delete() }
    }
}
