/*
 * Holds reusable composable lambdas for the script editor page: button labels, icons and lazy list
 * items. Each is created once as an object `val`, so the same instance is passed to each slot that
 * uses it. The `RowScope` lambdas fit button content slots, the `LazyItemScope` lambdas fit lazy
 * list items, and the plain lambdas fit icon slots.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsScriptEditorPage {
    internal val filesMenuButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Files ▼")
    }

    /**
     * This item only delegates to `EditorPlaceholder` with a heading and a message, so it shows
     * placeholder text and no editing controls.
     */
    internal val configEditorPlaceholderItem: @Composable (LazyItemScope.() -> Unit) = {
        EditorPlaceholder(
            "Config Editor",
            "Config editor will be implemented later."
        )
    }

    /**
     * Fills the list width and centres the loading text, with 24 dp of padding on every side.
     */
    internal val loadingScriptItem: @Composable (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Loading script...",
            )
        }
    }

    /**
     * The content descriptions give screen readers text for buttons that show only an icon.
     */
    internal val showToolbarIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = "Show editor toolbar"
        )
    }

    /**
     * Fixed at 20 dp. The chevron icon sets no size, so it uses the `Icon` default.
     */
    internal val deleteCommandIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete command",
            modifier = Modifier.size(20.dp)
        )
    }

    internal val createSubScriptButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "+ Create Sub Script")
    }

    internal val addCommandButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Add")
    }

    /**
     * Both header items call `CommandsHeader` with no arguments, so the script list and the sub
     * script list show the same header. Each list still gets its own lambda value.
     */
    internal val scriptCommandsHeaderItem: @Composable (LazyItemScope.() -> Unit) = {
        CommandsHeader()
    }

    internal val subScriptCommandsHeaderItem: @Composable (LazyItemScope.() -> Unit) = {
        CommandsHeader()
    }
}
