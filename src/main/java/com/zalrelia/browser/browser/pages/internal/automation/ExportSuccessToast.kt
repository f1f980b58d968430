/*
 * Shows a fixed long toast confirming a successful export; the export routine calls it on the main
 * dispatcher.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.content.Context
import android.widget.Toast

internal fun showExportSuccess(context: Context) {
    Toast.makeText(
        context,
        "PBX package exported successfully.",
        Toast.LENGTH_LONG
    ).show()
}
