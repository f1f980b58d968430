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
            // The URL is that of the history entry being moved to, read before goForward, since
            // the WebView may still report the page being left right after it.
            val history = context.runtime.currentWebView()?.copyBackForwardList()
            val url = history?.takeIf { it.currentIndex + 1 < it.size }?.getItemAtIndex(history.currentIndex + 1)?.url?.trim().orEmpty()
            BrowserManager.goForward(context.tabId)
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
