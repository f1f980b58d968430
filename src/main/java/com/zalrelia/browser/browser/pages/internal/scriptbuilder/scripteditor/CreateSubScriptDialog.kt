/*
 * Collects a name for a new sub-script and passes it to onCreate exactly as typed. The dialog does
 * no trimming or checking of its own. It also does not close on create: the caller decides, and
 * can keep it open with an error message passed back in.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Asks for the new sub-script's name; the editor creates it and reports a refused name in error.
 */
@Composable
internal fun CreateSubScriptDialog(
    error: String?,
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit
) {
    // The field starts empty on each opening and is not trimmed, so leading or trailing spaces
    // reach onCreate.
    var name by remember { mutableStateOf("") }

    // Create is always enabled, so a blank name is also passed to onCreate. Cancel and outside
    // taps only call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsCreateSubScriptDialog.createSubScriptTitle,
        text = {
            Column {
                // A single-line field, so the name cannot contain line breaks typed from the
                // keyboard.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsCreateSubScriptDialog.nameLabel,
                    singleLine = true
                )
                // The error comes from the caller and is shown under the field until the caller
                // passes null. Typing alone does not clear it.
                error?.let { message ->
                    Text(text = message, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onCreate(name) },
                content = ComposableSingletonsCreateSubScriptDialog.createButtonLabel
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = ComposableSingletonsCreateSubScriptDialog.cancelButtonLabel
            )
        }
    )
}
