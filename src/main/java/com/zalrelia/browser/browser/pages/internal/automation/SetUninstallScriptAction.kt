/*
 * Stores the given script in a shared MutableState, so any composable observing that state sees it
 * as the uninstall script.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import androidx.compose.runtime.MutableState
import com.zalrelia.browser.automation.AutomationScript

internal class SetUninstallScriptAction(
    private val script: AutomationScript,
    private val uninstallScript: MutableState<AutomationScript?>,
) : () -> Unit {
    override fun invoke() {
        uninstallScript.value = script
    }
}
