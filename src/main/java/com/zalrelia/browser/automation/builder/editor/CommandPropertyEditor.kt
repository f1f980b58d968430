/*
 * Builds the editing form for one script command. CommandPropertyEditor reads each property's
 * current value from the command's parameters map and passes it to CommandPropertyField, which
 * picks a widget by property type. No field keeps local state: each edit goes out through a
 * callback, so the caller must pass back an updated command for the new value to appear. Timeout
 * text fields show seconds but store milliseconds, converting in both directions.
 */
package com.zalrelia.browser.automation.builder.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.builder.command.CommandProperty
import com.zalrelia.browser.automation.builder.command.CommandPropertyType
import com.zalrelia.browser.automation.parser.ScriptCommand

@Composable
fun CommandPropertyEditor(
    command: ScriptCommand,
    properties: List<CommandProperty>,
    supportsVariable: Boolean,
    onParameterChanged: (String, Any?) -> Unit,
    onVariableChanged: (String?) -> Unit,
    onLabelChanged: (String?) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        properties.forEach { property ->
            val value = command.parameters[property.key]
            // Keyed on the callback and the property, so the lambda binding property.key stays the
            // same instance across recompositions until either changes.
            val onValueChanged = remember(onParameterChanged, property) { { v: Any? -> onParameterChanged(property.key, v) } }
            CommandPropertyField(property = property, value = value, onValueChanged = onValueChanged)
        }
        // A null variable shows as empty. Edits report the raw text, so clearing the field sends
        // an empty string rather than null.
        if (supportsVariable) {
            OutlinedTextField(
                value = command.variable.orEmpty(),
                onValueChange = remember(onVariableChanged) { { text: String -> onVariableChanged(text) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Save result into variable") },
                singleLine = true
            )
        }
        OutlinedTextField(
            value = command.label.orEmpty(),
            onValueChange = remember(onLabelChanged) { { text: String -> onLabelChanged(text) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Label (optional)") },
            singleLine = true
        )
    }
}

@Composable
private fun CommandPropertyField(property: CommandProperty, value: Any?, onValueChanged: (Any?) -> Unit) {
    // A required property gets a trailing asterisk, so a title "Url" is shown as "Url *".
    val label = if (property.required) "${property.title} *" else property.title
    when (property.type) {
        CommandPropertyType.BOOLEAN -> BooleanPropertyField(property, value, onValueChanged)
        // MULTILINE_TEXT, JSON and HEADERS all use a four-line field and pass the text through as
        // typed, with no parsing here.
        CommandPropertyType.MULTILINE_TEXT -> {
            OutlinedTextField(value = value?.toString().orEmpty(), onValueChange = onValueChanged, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = false, minLines = 4)
        }
        CommandPropertyType.JSON, CommandPropertyType.HEADERS -> {
            OutlinedTextField(value = value?.toString().orEmpty(), onValueChange = onValueChanged, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = false, minLines = 4)
        }
        CommandPropertyType.NUMBER -> {
            // The text is reported as a String without parsing, so input such as "12a" reaches the
            // callback unchanged.
            OutlinedTextField(value = value?.toString().orEmpty(), onValueChange = remember(onValueChanged) { { text: String -> onValueChanged(text) } }, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        }
        CommandPropertyType.SELECT -> TextPropertyField(property = property, value = value, label = label, onValueChanged = onValueChanged)
        CommandPropertyType.TEXT, CommandPropertyType.URL, CommandPropertyType.SELECTOR, CommandPropertyType.KEY -> TextPropertyField(property = property, value = value, label = label, onValueChanged = onValueChanged)
    }
}


@Composable
private fun BooleanPropertyField(property: CommandProperty, value: Any?, onValueChanged: (Any?) -> Unit) {
    // A String counts as checked only when it equals "true" in any case. Null and every other type
    // show unchecked.
    val checked = when (value) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true)
        else -> false
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(if (property.required) "${property.title} *" else property.title)
        // The switch always reports a Boolean, so a stored string value becomes a Boolean after
        // the first toggle.
        Switch(checked = checked, onCheckedChange = remember(onValueChanged) { { v: Boolean -> onValueChanged(v) } })
    }

}

@Composable
private fun TextPropertyField(property: CommandProperty, value: Any?, label: String, onValueChanged: (Any?) -> Unit) {
    // Holds the displayed form, which timeout handling may rewrite below.
    var text = value?.toString().orEmpty()

    // Timeouts are stored in milliseconds but edited in seconds; variable references pass through unchanged.
    if (property.isTimeout) {
        // Text holding a "$", as a variable reference does from its first character, is shown as
        // stored and never divided.
        if (!text.contains("$")) {
            // Integer division truncates, so a stored "2500" shows as "2". Text that is neither a
            // number nor contains "$" shows as empty.
            text = (text.toLongOrNull()?.div(1000))?.toString().orEmpty()
        }
    }


    OutlinedTextField(value = text, onValueChange = remember(property, onValueChanged) {
        { v: String ->
            if (property.isTimeout) {
                // Text containing "$" is stored as typed, so it is not multiplied.
                if (v.contains("$")) {
                    onValueChanged(v)
                } else {
                    // Typing "3" stores the Long 3000. Input that does not parse, such as "" or
                    // "1.5", stores null.
                    onValueChanged(v.toLongOrNull()?.times(1000))
                }
            } else {
                onValueChanged(v)
            }
        }
    }, modifier = Modifier.fillMaxWidth(), label = { Text(if (property.isTimeout) "$label (sec)" else label) },  singleLine = true)

}
