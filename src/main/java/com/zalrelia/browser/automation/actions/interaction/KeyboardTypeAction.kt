/*
 * Types a whole text into the runtime's WebView. Android's virtual keyboard character map turns
 * the characters into a sequence of key events, which are then dispatched in order on the main
 * thread. Empty text, a missing WebView, or characters the map cannot produce all end as a Failure
 * before any event is sent.
 */
package com.zalrelia.browser.automation.actions.interaction

import android.view.KeyCharacterMap
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keyboard-level text entry for the browser automation engine.
 *
 * This action types text into the runtime's WebView by dispatching the
 * KeyEvents that the virtual keyboard character map generates for it.
 */
class KeyboardTypeAction(
    private val text: String
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            // Only an empty string is rejected; whitespace such as " " is still typed.
            if (text.isEmpty()) {
                return AutomationResult.Failure(
                    "Keyboard typing text cannot be empty."
                )
            }

            val webView = context.runtime.currentWebView()
                ?: return AutomationResult.Failure(
                    "Cannot type text: browser WebView is not available."
                )

            val keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
            // getEvents returns null when some character cannot be produced by the map's keys.
            // Otherwise the list includes any modifier events needed, such as Shift around an
            // uppercase letter.
            val events = keyCharacterMap.getEvents(text.toCharArray())
                ?: return AutomationResult.Failure(
                    "Unable to generate keyboard events for text."
                )

            // Events are dispatched in list order after focus is requested, so modifier presses
            // stay around the keys they modify.
            withContext(Dispatchers.Main.immediate) {
                webView.requestFocus()
                events.forEach { event ->
                    webView.dispatchKeyEvent(event)
                }
            }

            AutomationResult.Success(true)
        } catch (throwable: Throwable) {
            // Thrown errors become a Failure that keeps the cause.
            AutomationResult.Failure(
                message = throwable.message ?: "Keyboard typing failed.",
                cause = throwable
            )
        }
    }
}
