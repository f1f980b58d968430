/*
 * Swipes upward along the vertical centre line of the browser WebView as one automation step. The
 * gesture itself is done by TouchEventHelper.swipe. Any exception thrown during the step becomes a
 * Failure that carries it as the cause.
 */
package com.zalrelia.browser.automation.actions.touch

import android.webkit.WebView
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

class SwipeUpAction(
    private val duration: Long = 400
) : AutomationAction {
    
    override suspend fun execute(context: AutomationContext): AutomationResult {
        return runCatching {
            val webView = context.webView
                ?: return AutomationResult.Failure("Cannot swipe up: browser WebView is not available.")
                
            val width = webView.width.toFloat()
            val height = webView.height.toFloat()
            
            // A WebView that has not been laid out reports zero size, and every swipe point would
            // then collapse to zero, so the step fails before dispatching anything.
            if (width <= 0f || height <= 0f) {
                return AutomationResult.Failure("Cannot swipe up: invalid WebView size.")
            }
            
            val startX = width / 2f
            // The swipe runs from 75% to 25% of the height, so a 400x1000 view swipes from (200,
            // 750) to (200, 250).
            val startY = height * 0.75f
            val endX = width / 2f
            val endY = height * 0.25f
            
            TouchEventHelper.swipe(
                webView = webView,
                startX = startX,
                startY = startY,
                endX = endX,
                endY = endY,
                duration = duration
            )
            
            AutomationResult.Success(true)
        }.getOrElse { throwable ->
            AutomationResult.Failure(
                message = throwable.message ?: "Swipe up failed.",
                cause = throwable
            )
        }
    }
}
