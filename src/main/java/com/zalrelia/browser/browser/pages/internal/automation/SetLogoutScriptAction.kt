/*
 * Stores the given script in a shared MutableState, so any composable observing that state sees it
 * as the logout script.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import androidx.compose.runtime.MutableState
import com.zalrelia.browser.automation.AutomationScript

internal class SetLogoutScriptAction(
    private val script: AutomationScript,
    private val logoutScript: MutableState<AutomationScript?>,
) : () -> Unit {
    override fun invoke() {
        logoutScript.value = script
    }
}
