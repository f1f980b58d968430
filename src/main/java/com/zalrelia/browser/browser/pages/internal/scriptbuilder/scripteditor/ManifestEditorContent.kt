/*
 * Shows a scrollable form for one script's manifest, read from ManifestEditorManager's state flow.
 * Each text field's label, current value and setter are paired, and every keystroke goes straight
 * back to that setter. The next state the manager publishes then redraws the form. Error and
 * "saved" notices sit above the fields, and a login switch comes last. Nothing here writes to
 * storage; saving is started by the caller.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.builder.manifest.ManifestEditorManager
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarDefaults

/**
 * The manifest's fields, edited through ManifestEditorManager and written by its save().
 */
@Composable
internal fun ManifestEditorContent(
    manifestManager: ManifestEditorManager
) {
    // Each new manifest state the manager emits recomposes the form; all fields below read from
    // this one snapshot.
    val manifest by manifestManager.state.collectAsState()

    // Each entry is label, current value and manager setter, rebuilt on every recomposition; list
    // order is screen order. Adding a field means adding one Triple whose setter exists on the
    // manager.
    val fields = listOf(
        Triple("Name", manifest.name, manifestManager::updateName),
        Triple("Version", manifest.version, manifestManager::updateVersion),
        Triple("Author", manifest.author, manifestManager::updateAuthor),
        Triple("Developer", manifest.developerName, manifestManager::updateDeveloperName),
        Triple("Company", manifest.developerCompany, manifestManager::updateDeveloperCompany),
        Triple("Website", manifest.developerWebsite, manifestManager::updateDeveloperWebsite),
        Triple("Email", manifest.developerEmail, manifestManager::updateDeveloperEmail),
        Triple("WhatsApp", manifest.developerWhatsapp, manifestManager::updateDeveloperWhatsapp),
        Triple("Gender", manifest.developerGender, manifestManager::updateDeveloperGender),
        Triple("Date of Birth", manifest.developerDob, manifestManager::updateDeveloperDob),
        Triple("Country", manifest.developerCountry, manifestManager::updateDeveloperCountry),
        Triple("Login URL", manifest.loginUrl, manifestManager::updateLoginUrl),
        Triple("Signup URL", manifest.signupUrl, manifestManager::updateSignupUrl)
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = BrowserBottomBarDefaults.MaximumHeight),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null message adds no item, so the list starts directly with the fields.
        manifest.errorMessage?.let { message ->
            item { Text(text = message, color = MaterialTheme.colorScheme.error) }
        }
        // The confirmation appears only while the manager reports isSaved.
        if (manifest.isSaved) {
            item { Text(text = "Manifest saved.", color = MaterialTheme.colorScheme.primary) }
        }
        // The fields are controlled: the shown text is always the state's value, so a typed
        // character only appears once the setter has stored it and the state has re-emitted.
        fields.forEach { (label, value, onChange) ->
            item {
                OutlinedTextField(
                    value = value,
                    onValueChange = onChange,
                    label = { Text(label) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The caption follows the same loginEnabled flag as the switch, so the two always
                // agree.
                Text(if (manifest.loginEnabled) "Login enabled" else "Login disabled")
                // Toggling only calls updateLoginEnabled; the switch position changes when the new
                // state comes back.
                Switch(
                    checked = manifest.loginEnabled,
                    onCheckedChange = manifestManager::updateLoginEnabled
                )
            }
        }
    }
}
