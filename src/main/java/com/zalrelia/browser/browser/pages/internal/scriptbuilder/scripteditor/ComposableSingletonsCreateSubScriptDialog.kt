/*
 * Holds the fixed texts of the sub script creation dialog as composable lambdas, each kept once in
 * an object. The two `RowScope` lambdas match button content slots, and the others match title and
 * field label slots.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCreateSubScriptDialog {
    internal val createSubScriptTitle: @Composable (() -> Unit) = {
        Text("Create Sub Script")
    }

    internal val nameLabel: @Composable (() -> Unit) = {
        Text("Name")
    }

    internal val createButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Create")
    }

    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }
}
