package com.zalrelia.browser.automation.actions.navigation

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.browser.BrowserManager

class BackAction(
    private val timeout: Long = 120_000L
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            // The URL is that of the history entry being returned to, read before goBack, since
            // the WebView may still report the page being left right after it.
            val history = context.runtime.currentWebView()?.copyBackForwardList()
            val url = history?.takeIf { it.currentIndex > 0 }?.getItemAtIndex(history.currentIndex - 1)?.url?.trim().orEmpty()
            BrowserManager.goBack(context.tabId)
            if (url == "about:blank" || url.startsWith("pbx://")) return AutomationResult.Success(true)
            // Returns false when no load finishes within timeout milliseconds, 120000 by default.
            val loaded = context.waitForPageLoad(timeout)
            if (!loaded) AutomationResult.Failure("Back navigation timed out after $timeout ms.") else AutomationResult.Success(true)
        } catch (throwable: Throwable) {
            AutomationResult.Failure(throwable.message ?: "Back navigation failed.", throwable)
        }
    }
}
