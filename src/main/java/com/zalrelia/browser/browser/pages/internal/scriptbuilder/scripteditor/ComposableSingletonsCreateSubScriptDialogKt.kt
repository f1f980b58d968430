package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, capture-free composable lambdas for the sub-script dialog's title, field label and
 * buttons.
 */
object `ComposableSingletons$CreateSubScriptDialogKt` {
    internal val `lambda$1776439435`: @Composable (() -> Unit) = {
        Text("Create Sub Script")
    }

    internal val `lambda$-1561833060`: @Composable (() -> Unit) = {
        Text("Name")
    }

    /**
     * Takes a RowScope receiver because the buttons' content slots are rows.
     */
    internal val `lambda$-908213628`: @Composable (RowScope.() -> Unit) = {
        Text("Create")
    }

    internal val `lambda$-380819578`: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }
}
