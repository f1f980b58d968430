/*
 * Opens the script editor in the page's current tab through an internal route that passes the
 * script id as the id query parameter.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

internal class OpenScriptEditorAction(
    private val context: BrowserPageContext,
    private val script: AutomationScript,
) : () -> Unit {
    override fun invoke() {
        BrowserRouter.navigate(context.tab.id, "pbx://script-editor?id=${script.id}")
    }
}
