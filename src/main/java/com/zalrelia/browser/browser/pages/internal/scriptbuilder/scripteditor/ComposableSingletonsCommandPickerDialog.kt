/*
 * Holds the fixed parts of the command picker dialog as composable lambdas. Each lambda is stored
 * once in an object `val`, so callers pass the same instance into a slot instead of building a new
 * lambda on every call. The `RowScope` lambda fits a button's content slot. The plain lambdas fit
 * title, label and placeholder slots. The `LazyItemScope` lambda has the receiver that an item
 * block of a lazy list provides.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

object ComposableSingletonsCommandPickerDialog {
    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Cancel")
    }

    /**
     * The title, search label and placeholder texts are each limited to one line and cut with an
     * ellipsis, so a narrow dialog or text field keeps a single-line height.
     */
    internal val addCommandTitle: @Composable (() -> Unit) = {
        Text(
            "Add Command",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }

    internal val searchLabel: @Composable (() -> Unit) = {
        Text(
            "Search commands",
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }

    internal val searchPlaceholder: @Composable (() -> Unit) = {
        Text("Search by name, type or description",
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }

    /**
     * This is a single list item showing the empty-result message. It fills the width and adds 32
     * dp of space above and below. The text stays at the start edge rather than the centre.
     */
    internal val noCommandsFoundItem: @Composable (LazyItemScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Uses the body style and the muted `onSurfaceVariant` colour so the message reads as
            // secondary text.
            Text(
                text = "No commands found.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
