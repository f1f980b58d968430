/*
 * Shows a searchable list of command definitions from CommandRegistry. The list is read once per
 * opening and filtered again on every keystroke against the trimmed query. Tapping a row hands its
 * definition to onSelect. The dialog never closes itself on selection, so the caller decides
 * whether to dismiss it. The only button is Cancel, which calls onDismiss.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.builder.command.CommandDefinition
import com.zalrelia.browser.automation.builder.command.CommandRegistry

/**
 * Lists every command the picker offers, control blocks included, filtered by a search over
 * title, type and description.
 */
@Composable
internal fun CommandPickerDialog(
    onDismiss: () -> Unit,
    onSelect: (CommandDefinition) -> Unit
) {
    // The query lives only while the dialog is shown, so every opening starts with an empty
    // search.
    var query by remember { mutableStateOf("") }
    // The registry is read once per opening. Definitions added to it while the dialog is open do
    // not appear until it is opened again.
    val definitions = remember { CommandRegistry.allForPicker() }
    val search = query.trim()
    // Matching is a case-insensitive substring test on title, type or description. For example, "
    // nav " is trimmed to "nav" and matches a title "Navigate". A blank or all-space query keeps
    // every definition.
    val filtered = definitions.filter { definition ->
        search.isEmpty() ||
            definition.title.contains(search, ignoreCase = true) ||
            definition.type.contains(search, ignoreCase = true) ||
            definition.description.contains(search, ignoreCase = true)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsCommandPickerDialog.addCommandTitle,
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsCommandPickerDialog.searchLabel,
                    placeholder = ComposableSingletonsCommandPickerDialog.searchPlaceholder,
                    singleLine = true
                )
                // The height cap of 420 dp makes long lists scroll inside the dialog instead of
                // pushing its buttons off screen.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                    // When nothing matches, a single placeholder item replaces the rows.
                    if (filtered.isEmpty()) {
                        item(content = ComposableSingletonsCommandPickerDialog.noCommandsFoundItem)
                    } else {
                        // Rows are keyed by type, so each definition's type must be unique.
                        // LazyColumn rejects duplicate keys.
                        items(filtered, key = { it.type }) { definition ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(definition) }
                                    .padding(vertical = 8.dp)
                            ) {
                                // The title sits above a muted line that joins type and
                                // description with a middle dot, so a search hit in either field
                                // is visible.
                                Text(text = definition.title, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    text = "${definition.type} · ${definition.description}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                content = ComposableSingletonsCommandPickerDialog.cancelButtonLabel
            )
        }
    )
}
