/*
 * Turns parsed script commands into runnable automation actions. create trims and lowercases the
 * command type, picks the matching action class, and reads each parameter through private
 * ScriptCommand extension readers. Those readers apply defaults, convert strings and numbers, and
 * throw IllegalArgumentException when a value is missing, empty or malformed. The loader and
 * session manager are fixed at construction and passed to the script-connecting and network
 * actions. The executor can be supplied later through setScriptExecutor, but it must be set before
 * a "connect_script" command is created, or that creation fails with IllegalStateException.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.AutomationDefaults
import com.zalrelia.browser.automation.actions.control.SetVariableAction
import com.zalrelia.browser.automation.actions.element.ExistsAction
import com.zalrelia.browser.automation.actions.element.FindElementAction
import com.zalrelia.browser.automation.actions.element.GetAttributeAction
import com.zalrelia.browser.automation.actions.element.GetElementLocationAction
import com.zalrelia.browser.automation.actions.element.GetHtmlAction
import com.zalrelia.browser.automation.actions.element.GetTextAction
import com.zalrelia.browser.automation.actions.element.IsVisibleAction
import com.zalrelia.browser.automation.actions.element.ScrollIntoViewAction
import com.zalrelia.browser.automation.actions.element.SetAttributeAction
import com.zalrelia.browser.automation.actions.element.WaitForElementAction
import com.zalrelia.browser.automation.actions.interaction.ClearAction
import com.zalrelia.browser.automation.actions.interaction.ClickAction
import com.zalrelia.browser.automation.actions.interaction.DoubleClickAction
import com.zalrelia.browser.automation.actions.interaction.DragAction
import com.zalrelia.browser.automation.actions.interaction.FocusAction
import com.zalrelia.browser.automation.actions.interaction.HoverAction
import com.zalrelia.browser.automation.actions.interaction.KeyPressAction
import com.zalrelia.browser.automation.actions.interaction.KeyboardTypeAction
import com.zalrelia.browser.automation.actions.interaction.LongPressAction
import com.zalrelia.browser.automation.actions.interaction.RightClickAction
import com.zalrelia.browser.automation.actions.interaction.ScrollAction
import com.zalrelia.browser.automation.actions.interaction.SelectAction
import com.zalrelia.browser.automation.actions.interaction.SleepAction
import com.zalrelia.browser.automation.actions.interaction.TypeAction
import com.zalrelia.browser.automation.actions.javascript.DispatchJsEventAction
import com.zalrelia.browser.automation.actions.javascript.ExecuteJsAction
import com.zalrelia.browser.automation.actions.navigation.BackAction
import com.zalrelia.browser.automation.actions.navigation.ForwardAction
import com.zalrelia.browser.automation.actions.navigation.NavigateAction
import com.zalrelia.browser.automation.actions.navigation.RefreshAction
import com.zalrelia.browser.automation.actions.navigation.WaitPageLoadAction
import com.zalrelia.browser.automation.actions.network.HttpRequestAction
import com.zalrelia.browser.automation.actions.network.ReportAction
import com.zalrelia.browser.automation.actions.script.ConnectScriptAction
import com.zalrelia.browser.automation.actions.touch.SwipeDownAction
import com.zalrelia.browser.automation.actions.touch.SwipeLeftAction
import com.zalrelia.browser.automation.actions.touch.SwipeRightAction
import com.zalrelia.browser.automation.actions.touch.SwipeUpAction
import com.zalrelia.browser.automation.actions.touch.TouchElementAction
import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.parser.ScriptCommand
import org.json.JSONObject

/**
 * scriptExecutor is a var that may start as null. Only the connect_script branch reads it, so
 * every other command type can be built without it.
 */
class ActionFactory(
    private val scriptLoader: ScriptLoader,
    private val sessionManager: ScriptSessionManager,
    private var scriptExecutor: ScriptExecutor? = null
) {
    /**
     * This replaces any executor given at construction, and a later call overwrites an earlier
     * one. create reads the field when it builds each action, so only actions built after this
     * call receive the new executor.
     */
    fun setScriptExecutor(executor: ScriptExecutor) {
        scriptExecutor = executor
    }

    /**
     * This is called only while a connect_script action is being built. A missing executor
     * therefore fails that one command, not the creation of the factory itself.
     */
    private fun requireScriptExecutor(): ScriptExecutor {
        return scriptExecutor
            ?: throw IllegalStateException("ScriptExecutor is not connected to ActionFactory.")
    }

    /**
     * Parameters are read in the order the constructor arguments are listed, so when several
     * values are bad, the first one listed raises the error. Default timeouts differ by action:
     * 30000 for page-load, element waits, click and type, and 120000 for back, forward and
     * refresh. Only navigate takes its default from AutomationDefaults. sleep hands its duration
     * to the action as trimmed text, so a numeric 1500 arrives as "1500". set_variable turns an
     * absent or blank value into an empty string, while scroll passes a missing selector on as
     * null.
     */
    fun create(command: ScriptCommand): AutomationAction {
        // Matching ignores case and surrounding spaces, so " Navigate " selects the navigate
        // branch. The error for an unknown type shows the raw value without trimming.
        return when (command.type.trim().lowercase()) {
            "navigate" -> NavigateAction(
                url = command.requireString("url"),
                timeout = command.optionalLong("timeout", AutomationDefaults.NAVIGATION_TIMEOUT)
            )

            "wait_page_load" -> WaitPageLoadAction(
                timeout = command.optionalLong("timeout", 30000)
            )

            "back" -> BackAction(
                timeout = command.optionalLong("timeout", 120000)
            )

            "forward" -> ForwardAction(
                timeout = command.optionalLong("timeout", 120000)
            )

            "refresh" -> RefreshAction(
                timeout = command.optionalLong("timeout", 120000)
            )

            // ELEMENTS
            "wait_for_element" -> WaitForElementAction(
                selector = command.requireString("selector"),
                timeout = command.optionalLong("timeout", 30000),
                interval = command.optionalLong("interval", 250)
            )

            "find_element" -> FindElementAction(command.requireString("selector"))
            "exists" -> ExistsAction(command.requireString("selector"))
            "is_visible" -> IsVisibleAction(command.requireString("selector"))
            "get_element_location" -> GetElementLocationAction(command.requireString("selector"))

            // ACTIONS
            "click" -> ClickAction(
                selector = command.requireString("selector"),
                timeout = command.optionalLong("timeout", 30000)
            )

            "set_variable" -> SetVariableAction(
                name = command.requireString("name"),
                value = command.optionalString("value").orEmpty()
            )

            "type" -> TypeAction(
                selector = command.requireString("selector"),
                text = command.requireString("text"),
                timeout = command.optionalLong("timeout", 30000)
            )
            "drag" -> DragAction(
                sourceSelector = command.requireString("source_selector"),
                targetSelector = command.requireString("target_selector"),
                duration = command.optionalLong("duration", 500),
                steps = command.optionalInt("steps", 20)
            )

            "double_click" -> DoubleClickAction(
                selector = command.requireString("selector"),
                interval = command.optionalLong("interval", 100)
            )
            "keyboard_type" -> KeyboardTypeAction(
                text = command.requireString("text")
            )

            "key_press" -> KeyPressAction(
                key = command.requireString("key")
            )

            "right_click" -> RightClickAction(
                selector = command.requireString("selector")
            )

            "long_press" -> LongPressAction(
                selector = command.requireString("selector"),
                duration = command.optionalLong("duration", 1000)
            )

            "focus" -> FocusAction(command.requireString("selector"))
            "clear" -> ClearAction(command.requireString("selector"))

            "select" -> SelectAction(
                selector = command.requireString("selector"),
                value = command.requireString("value")
            )

            "hover" -> HoverAction(command.requireString("selector"))

            "scroll" -> ScrollAction(
                selector = command.optionalString("selector"),
                x = command.optionalInt("x", 0),
                y = command.optionalInt("y", 0)
            )

            "scroll_into_view" -> ScrollIntoViewAction(
                selector = command.requireString("selector"),
                center = command.optionalBoolean("center", true)
            )

            // TOUCH / SWIPE
            "touch_element" -> TouchElementAction(
                selector = command.requireString("selector")
            )

            "swipe_up" -> SwipeUpAction(
                duration = command.optionalLong("duration", 400)
            )

            "swipe_down" -> SwipeDownAction(
                duration = command.optionalLong("duration", 400)
            )

            "swipe_left" -> SwipeLeftAction(
                duration = command.optionalLong("duration", 400)
            )

            "swipe_right" -> SwipeRightAction(
                duration = command.optionalLong("duration", 400)
            )

            // ATTRIBUTES
            "get_attribute" -> GetAttributeAction(
                selector = command.requireString("selector"),
                name = command.requireString("name")
            )

            "set_attribute" -> SetAttributeAction(
                selector = command.requireString("selector"),
                name = command.requireString("name"),
                value = command.requireString("value")
            )

            // CONTENT
            "get_text" -> GetTextAction(command.requireString("selector"))
            "get_html" -> GetHtmlAction(command.requireString("selector"))

            // JS
            "execute_js" -> ExecuteJsAction(
                script = command.requireString("script")
            )

            "dispatch_js_event" -> DispatchJsEventAction(
                selector = command.requireString("selector"),
                event = command.requireString("event")
            )

            // TIMING
            "sleep" -> SleepAction(command.requireString("duration"))

            "connect_script" -> ConnectScriptAction(
                command.requireString("script_name"),
                scriptLoader,
                requireScriptExecutor()
            )

            "http_request" -> HttpRequestAction(
                method = command.requireString("method"),
                url = command.requireString("url"),
                action = command.requireString("action"),
                data = command.optionalString("data"),
                headers = command.optionalHeaders("headers"),
                sessionManager = sessionManager
            )

            "report" -> ReportAction(
                url = command.requireString("url"),
                action = command.requireString("action"),
                data = command.optionalString("data"),
                headers = command.optionalHeaders("headers"),
                sessionManager = sessionManager
            )

            else -> throw IllegalArgumentException(
                "Unsupported action type: ${command.type}"
            )
        }
    }

    /**
     * Any non-null value is accepted and converted with toString, so a number 5 becomes "5". The
     * trimmed text is what the action receives.
     */
    private fun ScriptCommand.requireString(name: String): String {
        // A key that is absent from parameters, or mapped to null, counts as missing.
        val value = parameters[name]
            ?: throw IllegalArgumentException(
                "Command '$type' requires parameter '$name'."
            )

        // ifEmpty runs its lambda only when the trimmed text is empty. A value of "   " is
        // therefore rejected as empty rather than as missing.
        return value.toString().trim().ifEmpty {
            throw IllegalArgumentException(
                "Command '$type' parameter '$name' cannot be empty."
            )
        }
    }

    private fun ScriptCommand.requiredLong(name: String): Long {
        val value = parameters[name]
            ?: throw IllegalArgumentException(
                "Command '$type' requires parameter '$name'."
            )

        return when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
                ?: throw IllegalArgumentException(
                    "Command '$type' parameter '$name' must be a valid integer."
                )
            else -> throw IllegalArgumentException(
                "Command '$type' parameter '$name' must be a valid integer."
            )
        }
    }

    /**
     * Accepts a real Boolean, or the strings true and false in any case with padding, so " TRUE "
     * gives true. Any other text such as "yes", and any other type such as the number 1, throws.
     */
    private fun ScriptCommand.optionalBoolean(
        name: String,
        default: Boolean
    ): Boolean {
        // An absent or null value falls back to the caller's default; for example,
        // scroll_into_view gets true here.
        val value = parameters[name] ?: return default
        return when (value) {
            is Boolean -> value
            is String -> when (value.trim().lowercase()) {
                "true" -> true
                "false" -> false
                else -> throw IllegalArgumentException(
                    "Command '$type' parameter '$name' must be a boolean."
                )
            }
            else -> throw IllegalArgumentException(
                "Command '$type' parameter '$name' must be a boolean."
            )
        }
    }

    /**
     * Returns null, never an empty string, when the value is absent, null or only whitespace.
     * Callers can therefore treat null alone as "not given".
     */
    private fun ScriptCommand.optionalString(name: String): String? {
        return parameters[name]
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Converts a present value to Int and throws for anything that cannot be read as a plain
     * integer.
     */
    private fun ScriptCommand.optionalInt(
        name: String,
        default: Int
    ): Int {
        val value = parameters[name] ?: return default

        // Numeric values are truncated toward zero, so 2.9 becomes 2 steps and -2.9 becomes -2. A
        // string must be a plain integer after trimming: "20" works, but "20.0" throws.
        return when (value) {
            is Int -> value
            is Long -> value.toInt()
            is Double -> value.toInt()
            is Float -> value.toInt()
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
                ?: throw IllegalArgumentException(
                    "Command '$type' parameter '$name' must be an integer."
                )
            else -> throw IllegalArgumentException(
                "Command '$type' parameter '$name' must be an integer."
            )
        }
    }

    /**
     * Works the same way as optionalInt, but produces a Long. Int and Long inputs keep their exact
     * value, 1500.7 becomes 1500, "  2000 " becomes 2000, and "2s" throws.
     */
    private fun ScriptCommand.optionalLong(
        name: String,
        default: Long
    ): Long {
        val value = parameters[name] ?: return default

        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Double -> value.toLong()
            is Float -> value.toLong()
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
                ?: throw IllegalArgumentException(
                    "Command '$type' parameter '$name' must be a number."
                )
            else -> throw IllegalArgumentException(
                "Command '$type' parameter '$name' must be a number."
            )
        }
    }

    /**
     * An absent or null parameter gives an empty map, so the network actions always receive a
     * non-null header map.
     */
    private fun ScriptCommand.optionalHeaders(name: String): Map<String, String> {
        val value = parameters[name] ?: return emptyMap()

        // Each branch returns or throws on its own, which is why the when is used as a statement
        // here rather than as the return value.
        when (value) {
            is Map<*, *> -> {
                val result = mutableMapOf<String, String>()
                // Names are trimmed and must not be empty, and a null key throws. Two keys that
                // trim to the same name collapse into one entry, and the one iterated later wins;
                // for example, "Accept" and " Accept " keep the second value.
                value.forEach { (key, headerValue) ->
                    val headerName = key?.toString()?.trim()
                        ?: throw IllegalArgumentException(
                            "Command '$type' contains an invalid header name."
                        )

                    if (headerName.isEmpty()) {
                        throw IllegalArgumentException(
                            "Command '$type' contains an invalid header name."
                        )
                    }

                    // A null value becomes an empty string, and other values are converted with
                    // toString, so 10 becomes "10".
                    result[headerName] = headerValue?.toString().orEmpty()
                }
                return result
            }

            is String -> {
                // A blank string is treated like an absent parameter and gives no headers.
                val text = value.trim()
                if (text.isEmpty()) return emptyMap()

                // JSONObject throws for text that is not a JSON object, such as "[1]" or "a=b".
                // That failure is rethrown as an IllegalArgumentException that keeps the original
                // error as its cause.
                return try {
                    val json = JSONObject(text)
                    val result = mutableMapOf<String, String>()
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // optString turns non-string values into text, so {"X-Id": 7} yields "7".
                        // Unlike the map branch, keys here are neither trimmed nor checked for
                        // being empty.
                        result[key] = json.optString(key)
                    }
                    result
                } catch (cause: Throwable) {
                    throw IllegalArgumentException(
                        "Command '$type' parameter '$name' must be a valid JSON object.",
                        cause
                    )
                }
            }

            else -> throw IllegalArgumentException(
                "Command '$type' parameter '$name' must be a map or JSON object."
            )
        }
    }
}
