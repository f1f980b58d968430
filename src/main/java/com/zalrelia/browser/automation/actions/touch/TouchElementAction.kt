/*
 * Taps the centre of the element matched by the selector. It waits up to 5 seconds for the
 * element, scrolls it to the centre of the viewport, reads its location as JSON, scales that by
 * the device pixel ratio and taps through TouchEventHelper.tap. If the element is absent at any
 * stage, the result is Success("not_element") rather than a Failure, so callers must check the
 * data as well as the result type. Other step failures become Failures that keep their cause.
 * Coroutine cancellation is rethrown at both catch points.
 */
package com.zalrelia.browser.automation.actions.touch

import com.zalrelia.browser.automation.actions.element.GetElementLocationAction
import com.zalrelia.browser.automation.actions.element.ScrollIntoViewAction
import com.zalrelia.browser.automation.actions.element.WaitForElementAction
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

class TouchElementAction(
    private val selector: String
) : AutomationAction {
    
    override suspend fun execute(context: AutomationContext): AutomationResult {
        return runCatching {
            // Checked before the WebView, so a blank selector fails even when no WebView is
            // present.
            if (selector.isBlank()) {
                return AutomationResult.Failure("Touch selector cannot be empty.")
            }
            
            val webView = context.webView
                ?: return AutomationResult.Failure("Cannot touch element: browser WebView is not available.")
                
            // 1. Wait for element
            val waitAction = WaitForElementAction(
                selector = selector,
                timeout = 5000,
                interval = 250
            )
            
            // Any failure of the wait, timeout included, is reported as the same "not_element"
            // success marker that the later steps use for a missing element.
            when (waitAction.execute(context)) {
                is AutomationResult.Failure -> {
                    return AutomationResult.Success("not_element")
                }
                else -> {}
            }
            
            // 2. Scroll into view
            val scrollAction = ScrollIntoViewAction(
                selector = selector,
                center = true
            )
            
            when (val scrollResult = scrollAction.execute(context)) {
                is AutomationResult.Failure -> {
                    // Missing elements are detected only by message text: either "not found"
                    // appears, or both "element" and "found" appear anywhere. For example,
                    // "Element could not be found" matches the second test, while any other scroll
                    // error becomes a Failure.
                    if (scrollResult.message.contains("not found", ignoreCase = true) ||
                        (scrollResult.message.contains("element", ignoreCase = true) && scrollResult.message.contains("found", ignoreCase = true))
                    ) {
                        return AutomationResult.Success("not_element")
                    }
                    return AutomationResult.Failure(
                        message = "Cannot touch element: failed to scroll element into viewport: ${scrollResult.message}",
                        cause = scrollResult.cause
                    )
                }
                else -> {}
            }
            
            // 3. Get element location
            val locationAction = GetElementLocationAction(selector)
            val locationResult = locationAction.execute(context)
            
            // Uses the same message-text test as the scroll step to tell a vanished element apart
            // from a real location error.
            when (locationResult) {
                is AutomationResult.Failure -> {
                    if (locationResult.message.contains("not found", ignoreCase = true) ||
                        (locationResult.message.contains("element", ignoreCase = true) && locationResult.message.contains("found", ignoreCase = true))
                    ) {
                        return AutomationResult.Success("not_element")
                    }
                    return AutomationResult.Failure(
                        message = "Cannot touch element: unable to get element location: ${locationResult.message}",
                        cause = locationResult.cause
                    )
                }
                else -> {
                    // Parse JSON
                    val dataStr = (locationResult as? AutomationResult.Success)?.data as? String
                        ?: return AutomationResult.Failure("Cannot touch element: invalid location data returned for selector: $selector")
                        
                    // Malformed JSON becomes a Failure with the parse exception as its cause,
                    // instead of reaching the outer handler with a generic message.
                    val json = runCatching { JSONObject(dataStr) }.getOrElse {
                        return AutomationResult.Failure("Cannot touch element: invalid element location data.", it)
                    }
                    
                    // A NaN default marks a missing or non-numeric coordinate so it can be
                    // rejected below. A missing devicePixelRatio falls back to 1.0, which leaves
                    // the coordinates unscaled.
                    val centerX = json.optDouble("centerX", Double.NaN)
                    val centerY = json.optDouble("centerY", Double.NaN)
                    val dpr = json.optDouble("devicePixelRatio", 1.0)
                    
                    if (centerX.isNaN() || centerY.isNaN()) {
                        return AutomationResult.Failure("Cannot touch element: invalid element coordinates: $selector")
                    }
                    
                    // The centre is multiplied by devicePixelRatio before the tap. For example,
                    // centerX 120 with a ratio of 2.5 taps at x = 300.
                    val screenX = (centerX * dpr).toFloat()
                    val screenY = (centerY * dpr).toFloat()
                    
                    // If coordinate dispatch fails, or the WebView handles neither event, return
                    // Success(false) instead of a failure
                    val success = runCatching {
                        // Errors from the tap itself are caught here, so they yield Success(false)
                        // and never reach the outer Failure handler; cancellation is rethrown.
                        TouchEventHelper.tap(webView, screenX, screenY)
                    }.getOrElse { if (it is CancellationException) throw it else false }
                    
                    // The data is a Boolean here (the tap's result, or false if it threw), unlike
                    // the "not_element" string returned on the earlier paths.
                    return AutomationResult.Success(success)
                }
            }
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            // Exceptions from the wait, scroll or location steps, or from the blank-selector
            // check's surroundings, land here. A message-less throwable gets a fallback message
            // that names the selector.
            AutomationResult.Failure(
                message = throwable.message ?: "Touch element failed: $selector",
                cause = throwable
            )
        }
    }
}
