package com.zalrelia.browser.browser.pages.internal.aboutblank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

/**
 * Search box of the blank page; Go (button or keyboard) sends the text through the router in this
 * page's own tab, which makes a URL of a host and a search of words.
 */
@Composable
fun BrowserAboutBlankSearchView(
    context: BrowserPageContext
) {
    // The saveable state keeps the typed text across configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }

    // Blank input does nothing, so the tab is never sent to an empty search.
    val submit = {
        val text = query.trim()
        if (text.isNotEmpty()) {
            // Only the trimmed text is routed, so "  example.com " goes as "example.com".
            BrowserRouter.navigate(context.tab.id, text)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Go on the keyboard calls the same submit as the button, so both paths trim and skip
        // blank input. The Uri keyboard suits typed addresses.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.weight(1f),
            placeholder = searchHint,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { submit() })
        )

        Button(
            onClick = submit,
            content = searchButtonLabel
        )
    }
}
