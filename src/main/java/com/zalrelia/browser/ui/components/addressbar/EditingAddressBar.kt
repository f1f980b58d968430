/*
 * Renders the address bar's editing mode as a controlled text field: the displayed text always
 * comes from AddressBarState, and every keystroke, key action and button press becomes an
 * AddressBarEvent for the caller to apply. One remembered FocusRequester is attached to the field
 * and asked for focus when the bar enters composition. The back handler stays active for as long
 * as the bar is composed. A hint sits in the same Box behind the field and is drawn only while the
 * text is empty.
 */
package com.zalrelia.browser.ui.components.addressbar

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Text field shown while typing: each change sends TextChanged, the keyboard's Go key sends Go,
 * the clear button sends Clear and the system back sends CancelEditing. The text itself lives in
 * state, so the bar holds nothing of its own.
 */
@Composable
fun EditingAddressBar(
    modifier: Modifier = Modifier,
    state: AddressBarState,
    onEvent: (AddressBarEvent) -> Unit
) {
    // remember keeps one FocusRequester for the bar's lifetime, so the request in the effect and
    // the modifier on the field refer to the same object. Creating a new one on each recomposition
    // would leave the request pointing at a requester the field no longer uses.
    val focusRequester = remember { FocusRequester() }

    // Focus once when the bar appears, so typing can start right away.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once per entry into composition, so focus is not
        // requested again on each text change. Effects run after the first composition is applied,
        // by which point the focusRequester modifier is already attached.
        focusRequester.requestFocus()
    }

    // While this bar is composed, the handler takes the back press ahead of handlers registered
    // earlier, so back leaves editing instead of leaving the page.
    BackHandler {
        onEvent(AddressBarEvent.CancelEditing)
    }

    Row(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(20.dp))
            .padding(start = 12.dp, top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Search, contentDescription = "Search")

        Box(
            Modifier
                .weight(1f)
                .padding(start = 8.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // BasicTextField has no placeholder of its own, so the hint is drawn underneath it in
            // the Box, and only when the text is empty.
            if (state.text.isEmpty()) {
                Text("Search or enter address", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            // onValueChange updates nothing locally. If the caller does not apply TextChanged to
            // state.text, the field keeps showing the old text and typing seems to do nothing.
            // KeyboardType.Uri asks for a URL-style keyboard, and ImeAction.Go puts the Go key on
            // it that sends the Go event.
            BasicTextField(
                value = state.text,
                onValueChange = { onEvent(AddressBarEvent.TextChanged(it)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { onEvent(AddressBarEvent.Go) })
            )
        }

        // Clearing is offered only when there is text to clear.
        if (state.text.isNotEmpty()) {
            IconButton(
                onClick = { onEvent(AddressBarEvent.Clear) },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(Icons.Default.Clear, contentDescription = "Clear")
            }
        }
    }
}
