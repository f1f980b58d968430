/*
 * Performs one right-to-left swipe on the context's WebView through TouchEventHelper.swipe, using
 * the configured duration (400 by default). The stroke runs from three quarters to a quarter of
 * the width along the horizontal centre line. A missing WebView, a zero width or height, or any
 * thrown error becomes a Failure; otherwise the result is Success(true).
 */
package com.zalrelia.browser.automation.actions.touch

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

class SwipeLeftAction(
    private val duration: Long = 400L
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            val webView = context.webView
                ?: return AutomationResult.Failure("Cannot swipe left: browser WebView is not available.")

            val width = webView.width.toFloat()
            val height = webView.height.toFloat()

            if (width <= 0f || height <= 0f) {
                return AutomationResult.Failure("Cannot swipe left: invalid WebView size.")
            }

            // For a 1080x1920 view: y=960, startX=810, endX=270.
            val y = height / 2f
            val startX = width * 0.75f
            val endX = width * 0.25f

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
                message = error.message ?: "Swipe left failed.",
                cause = error
            )
        }
    }
}
