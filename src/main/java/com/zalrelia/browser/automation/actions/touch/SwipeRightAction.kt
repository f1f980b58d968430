/*
 * Performs one left-to-right swipe on the context's WebView through TouchEventHelper.swipe, using
 * the configured duration (400 by default). The stroke runs from a quarter to three quarters of
 * the width along the horizontal centre line. A missing WebView, a zero width or height, or any
 * thrown error becomes a Failure; otherwise the result is Success(true).
 */
package com.zalrelia.browser.automation.actions.touch

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

class SwipeRightAction(
    private val duration: Long = 400L
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            val webView = context.webView
                ?: return AutomationResult.Failure("Cannot swipe right: browser WebView is not available.")

            val width = webView.width.toFloat()
            val height = webView.height.toFloat()

            if (width <= 0f || height <= 0f) {
                return AutomationResult.Failure("Cannot swipe right: invalid WebView size.")
            }

            // For a 1080x1920 view: y=960, startX=270, endX=810.
            val y = height / 2f
            val startX = width * 0.25f
            val endX = width * 0.75f

            TouchEventHelper.swipe(
                webView = webView,
                startX = startX,
                startY = y,
                endX = endX,
                endY = y,
                duration = duration
            )

            AutomationResult.Success(true)
        } catch (error: Throwable) {
            AutomationResult.Failure(
                message = error.message ?: "Swipe right failed.",
                cause = error
            )
        }
    }
}
