/*
 * Shows a long toast for a failed export, with fixed fallback text when the error lacks a message.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.content.Context
import android.widget.Toast

internal fun showExportFailure(context: Context, error: Throwable) {
    Toast.makeText(
        context,
        "Export failed: ${error.message ?: "Unable to save PBX package."}",
        Toast.LENGTH_LONG
    ).show()
}
