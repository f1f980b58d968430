package com.zalrelia.browser.automation.actions.navigation

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.browser.BrowserManager

class ForwardAction(
    private val timeout: Long = 120_000L
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            BrowserManager.goForward(context.tabId)
            // The URL is read right after goForward returns and may still be the page being left.
            val url = context.runtime.currentWebView()?.url?.trim().orEmpty()
            if (url == "about:blank" || url.startsWith("pbx://")) return AutomationResult.Success(true)
            // A false result means no load completed within timeout milliseconds, 120000 by
            // default.
            val loaded = context.waitForPageLoad(timeout)
            if (!loaded) AutomationResult.Failure("Forward navigation timed out after $timeout ms.") else AutomationResult.Success(true)
        } catch (throwable: Throwable) {
            AutomationResult.Failure(throwable.message ?: "Forward navigation failed.", throwable)
        }
    }
}
