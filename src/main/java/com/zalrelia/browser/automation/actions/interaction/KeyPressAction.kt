/*
 * Presses one key in a tab's WebView by mapping a key name, or a single letter or digit, to an
 * Android key code and sending a down event and an up event with it. The WebView is found through
 * the browser's tab manager by the context's tab id rather than taken from context.runtime. Names
 * are matched after trimming and uppercasing, and anything else goes to the single-character
 * table. A key that maps to nothing ends as a Failure before any event is sent. Events go out on
 * the main thread after focus is requested.
 */
package com.zalrelia.browser.automation.actions.interaction

import android.view.KeyEvent
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.browser.BrowserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Presses a single named or character key in the tab's active WebView.
 *
 * This action sends a key-down/key-up pair of platform KeyEvents, unlike
 * KeyboardTypeAction, which generates the events from a whole text.
 */
class KeyPressAction(
    private val key: String
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        return try {
            // findTab can return null, and each later link in the chain can also be null; any of
            // these ends in the no-WebView Failure.
            val tab = BrowserManager.getTabManager().findTab(context.tabId)
            val webView = tab?.session?.runtime?.currentWebView()
                ?: return AutomationResult.Failure(
                    "Cannot press key '$key': browser tab has no WebView."
                )

            // A key with no code fails here, before focus is touched or any event is sent.
            val keyCode = keyCodeFor(key)
                ?: return AutomationResult.Failure(
                    "Unsupported keyboard key: $key"
                )

            // View calls must run on the main thread; the immediate dispatcher runs the block at
            // once when the caller is already there.
            withContext(Dispatchers.Main.immediate) {
                // Focus is requested first so that the WebView is the view that takes the key
                // events.
                webView.requestFocus()
                // The events carry no meta state, so pressing "SHIFT" sends only a Shift down and
                // up and does not change any other key.
                webView.dispatchKeyEvent(
                    KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
                )
                webView.dispatchKeyEvent(
                    KeyEvent(KeyEvent.ACTION_UP, keyCode)
                )
            }

            AutomationResult.Success(true)
        } catch (throwable: Throwable) {
            // Errors from lookup, mapping or dispatch become a Failure that carries the cause, and
            // the key is named when the throwable has no message.
            AutomationResult.Failure(
                message = throwable.message ?: "Key press failed: $key",
                cause = throwable
            )
        }
    }

    private fun keyCodeFor(value: String): Int? {
        // Names are compared after trim and uppercase, so " escape " and "Esc" both give
        // KEYCODE_ESCAPE, and "up" and "ARROW_UP" both give KEYCODE_DPAD_UP. "BACKSPACE" maps to
        // KEYCODE_DEL, Android's backward delete, while "DELETE" maps to KEYCODE_FORWARD_DEL.
        val normalized = value.trim().uppercase()

        // Unmatched values are passed on trimmed but not uppercased, since characterKeyCode folds
        // letter case itself; " a " becomes "a" and then KEYCODE_A.
        return when (normalized) {
            "ENTER", "RETURN" -> KeyEvent.KEYCODE_ENTER
            "TAB" -> KeyEvent.KEYCODE_TAB
            "ESC", "ESCAPE" -> KeyEvent.KEYCODE_ESCAPE
            "BACKSPACE" -> KeyEvent.KEYCODE_DEL
            "DELETE" -> KeyEvent.KEYCODE_FORWARD_DEL
            "SPACE" -> KeyEvent.KEYCODE_SPACE
            "UP", "ARROW_UP" -> KeyEvent.KEYCODE_DPAD_UP
            "DOWN", "ARROW_DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
            "LEFT", "ARROW_LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
            "RIGHT", "ARROW_RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "HOME" -> KeyEvent.KEYCODE_MOVE_HOME
            "END" -> KeyEvent.KEYCODE_MOVE_END
            "PAGE_UP" -> KeyEvent.KEYCODE_PAGE_UP
            "PAGE_DOWN" -> KeyEvent.KEYCODE_PAGE_DOWN
            "INSERT" -> KeyEvent.KEYCODE_INSERT
            "SHIFT" -> KeyEvent.KEYCODE_SHIFT_LEFT
            "CTRL", "CONTROL" -> KeyEvent.KEYCODE_CTRL_LEFT
            "ALT" -> KeyEvent.KEYCODE_ALT_LEFT
            "META", "WIN", "WINDOWS" -> KeyEvent.KEYCODE_META_LEFT
            else -> characterKeyCode(value.trim())
        }
    }

    private fun characterKeyCode(value: String): Int? {
        // Only a string of exactly one character can map, so empty or longer strings that are not
        // names, such as "F1", give null.
        if (value.length != 1) return null

        val char = value[0]

        return when {
            // isLetter is also true for letters outside A to Z, so a value such as "é" reaches
            // this table and falls through to null.
            char.isLetter() -> when (char.uppercaseChar()) {
                'A' -> KeyEvent.KEYCODE_A
                'B' -> KeyEvent.KEYCODE_B
                'C' -> KeyEvent.KEYCODE_C
                'D' -> KeyEvent.KEYCODE_D
                'E' -> KeyEvent.KEYCODE_E
                'F' -> KeyEvent.KEYCODE_F
                'G' -> KeyEvent.KEYCODE_G
                'H' -> KeyEvent.KEYCODE_H
                'I' -> KeyEvent.KEYCODE_I
                'J' -> KeyEvent.KEYCODE_J
                'K' -> KeyEvent.KEYCODE_K
                'L' -> KeyEvent.KEYCODE_L
                'M' -> KeyEvent.KEYCODE_M
                'N' -> KeyEvent.KEYCODE_N
                'O' -> KeyEvent.KEYCODE_O
                'P' -> KeyEvent.KEYCODE_P
                'Q' -> KeyEvent.KEYCODE_Q
                'R' -> KeyEvent.KEYCODE_R
                'S' -> KeyEvent.KEYCODE_S
                'T' -> KeyEvent.KEYCODE_T
                'U' -> KeyEvent.KEYCODE_U
                'V' -> KeyEvent.KEYCODE_V
                'W' -> KeyEvent.KEYCODE_W
                'X' -> KeyEvent.KEYCODE_X
                'Y' -> KeyEvent.KEYCODE_Y
                'Z' -> KeyEvent.KEYCODE_Z
                else -> null
            }
            // isDigit also accepts digits from other scripts, which fall through to null;
            // punctuation and symbols fail both checks and give null.
            char.isDigit() -> when (char) {
                '0' -> KeyEvent.KEYCODE_0
                '1' -> KeyEvent.KEYCODE_1
                '2' -> KeyEvent.KEYCODE_2
                '3' -> KeyEvent.KEYCODE_3
                '4' -> KeyEvent.KEYCODE_4
                '5' -> KeyEvent.KEYCODE_5
                '6' -> KeyEvent.KEYCODE_6
                '7' -> KeyEvent.KEYCODE_7
                '8' -> KeyEvent.KEYCODE_8
                '9' -> KeyEvent.KEYCODE_9
                else -> null
            }
            else -> null
        }
    }
}
