/*
 * Performs one downward swipe on the context's WebView through TouchEventHelper.swipe, using the
 * configured duration (400 by default). The stroke runs from a quarter to three quarters of the
 * height along the vertical centre line. A missing WebView, a zero width or height, or any thrown
 * error becomes a Failure; otherwise the result is Success(true).
 */
package com.zalrelia.browser.automation.actions.touch

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

class SwipeDownAction(
    private val duration: Long = 400L
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            val webView = context.webView
                ?: return AutomationResult.Failure("Cannot swipe down: browser WebView is not available.")

            val width = webView.width.toFloat()
            val height = webView.height.toFloat()

            if (width <= 0f || height <= 0f) {
                return AutomationResult.Failure("Cannot swipe down: invalid WebView size.")
            }

            // For a 1080x1920 view: x=540, startY=480, endY=1440.
            val x = width / 2f
            val startY = height * 0.25f
            val endY = height * 0.75f

            TouchEventHelper.swipe(
                webView = webView,
                startX = x,
                startY = startY,
                endX = x,
                endY = endY,
                duration = duration
            )

            AutomationResult.Success(true)
        } catch (error: Throwable) {
            AutomationResult.Failure(
                message = error.message ?: "Swipe down failed.",
                cause = error
            )
        }
    }
}
