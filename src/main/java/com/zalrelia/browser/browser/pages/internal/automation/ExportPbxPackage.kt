/*
 * Copies a temporary source file to a destination Uri through the content resolver, then checks
 * that the copied byte count is nonzero and equals the expected size. Any failure, including a
 * missing stream or a size mismatch, is logged and shown as a failure toast rather than rethrown;
 * success shows a success toast, and both toasts run on the main dispatcher. In every outcome the
 * source file is then deleted and the shared pending-export state is reset to null.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun exportPbxPackage(
    context: Context,
    uri: Uri,
    sourceSize: Long,
    sourceFile: File,
    pendingExportFileState: MutableState<File?>
) {
    var pendingExportFile by pendingExportFileState

    try {
        try {
            val outputStream = context.contentResolver.openOutputStream(uri)
                ?: error("Unable to open destination Uri for writing.")

            var bytesCopied = 0L
            // use closes the output stream even if the copy throws, and the flush runs before that
            // close.
            outputStream.use { output ->
                sourceFile.inputStream().use { input ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream, and a zero-length read also ends the
                        // loop.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        bytesCopied += read
                    }
                }
                output.flush()
            }

            Log.d(
                "PBX_EXPORT",
                "Copy completed."
            )

            Log.d(
                "PBX_EXPORT",
                "Expected bytes: $sourceSize"
            )

            Log.d(
                "PBX_EXPORT",
                "Written bytes: $bytesCopied"
            )

            if (bytesCopied <= 0) {
                error("No bytes were written to destination.")
            }

            // Example: a 4096-byte source that copied only 1024 bytes fails here with
            // Expected=4096 Written=1024.
            if (bytesCopied != sourceSize) {
                error(
                    "Export size mismatch. " +
                            "Expected=$sourceSize Written=$bytesCopied"
                )
            }

            Log.d(
                "PBX_EXPORT",
                "PBX export completed successfully."
            )

            withContext(Dispatchers.Main) {
                showExportSuccess(context)
            }
        } catch (t: Throwable) {
            Log.e(
                "PBX_EXPORT",
                "Failed to copy PBX package to destination.",
                t
            )

            withContext(Dispatchers.Main) {
                showExportFailure(context, t)
            }
        }
    } finally {
        // The temporary export file is removed whether or not the copy succeeded.
        try {
            if (sourceFile.exists()) {
                sourceFile.delete()
            }
        } catch (t: Throwable) {
            Log.w(
                "PBX_EXPORT",
                "Failed to delete temporary export file.",
                t
            )
        }

        // The Compose state is written on the main thread, even when the caller was cancelled.
        withContext(NonCancellable + Dispatchers.Main) {
            pendingExportFile = null
        }
    }
}
