/*
 * Holds the fixed catalog of commands the automation builder offers. Each entry is a
 * CommandDefinition with a type string, title, description, category, optional timeout settings
 * and the CommandProperty fields that describe its inputs. The catalog is one list built inside
 * the object, and all, find and byCategory only read it, so its declaration order is the order
 * every caller sees. allForPicker extends it with the blocks from ControlCommandRegistry, reshaped
 * into the same definition type so a picker can show both kinds in one list. selectorProperty
 * keeps the shared CSS selector field identical across the element commands that use it.
 */
package com.zalrelia.browser.automation.builder.command

import com.zalrelia.browser.automation.AutomationDefaults

/**
 * As a Kotlin object there is one instance, created on first access, and the command list inside
 * it is built once and never reassigned. No member here changes state, so repeated calls to any
 * lookup return the same entries in the same order. Adding a command means adding one
 * CommandDefinition to the list, and its type string is then what find matches against.
 */
object CommandRegistry {

    /**
     * Each call constructs a new CommandProperty, so every command that lists selectorProperty()
     * gets its own instance with the same key, title, SELECTOR type, required flag, hint and
     * description. Editing the values here changes touch_element, click, type, clear, focus, the
     * element-reading commands and the others that call it all at once. scroll and drag do not
     * call it. scroll declares a selector field with the same key but without required = true, and
     * drag uses source_selector and target_selector, so changes here do not reach them.
     */
    private fun selectorProperty(): CommandProperty {
        // The field is passed as required and with no defaultValue, so every command built on this
        // helper declares a selector input with nothing prefilled from here. The hint holds sample
        // selectors in ID, class and attribute form.
        return CommandProperty(
            key = "selector",
            title = "Selector",
            type = CommandPropertyType.SELECTOR,
            required = true,
            hint = "#login, .button, [name='email']",
            description = "CSS selector used to locate the element."
        )
    }

    /**
     * List order is the order commands are listed, and find returns the first match, so a
     * duplicated type string would hide the later entry. Commands that pass no defaultTimeoutMs or
     * supportsTimeout take the CommandDefinition defaults.
     */
    private val commands: List<CommandDefinition> = listOf(
        CommandDefinition(
            type = "navigate",
            title = "Navigate",
            description = "Open a URL in the browser.",
            category = CommandCategory.NAVIGATION,
            defaultTimeoutMs = AutomationDefaults.NAVIGATION_TIMEOUT,
            supportsTimeout = true,
            properties = listOf(
                CommandProperty(
                    key = "url",
                    title = "URL",
                    type = CommandPropertyType.URL,
                    required = true,
                    hint = "https://start-page.example",
                    description = "The URL to open."
                )
            )
        ),
        CommandDefinition("back", "Back", "Go back to the previous page.", CommandCategory.NAVIGATION, defaultTimeoutMs = 120_000, supportsTimeout = true),
        CommandDefinition("forward", "Forward", "Go forward to the next page.", CommandCategory.NAVIGATION, defaultTimeoutMs = 120_000, supportsTimeout = true),
        CommandDefinition("refresh", "Refresh", "Refresh the current page.", CommandCategory.NAVIGATION, defaultTimeoutMs = 120_000, supportsTimeout = true),
        CommandDefinition(
            "touch_element",
            "Touch Element",
            "Perform a native Android touch on an element.",
            CommandCategory.TOUCH_EVENT,
            defaultTimeoutMs = 30_000,
            supportsTimeout = true,
            properties = listOf(selectorProperty())
        ),
        CommandDefinition("swipe_up", "Swipe Up", "Perform a native Android swipe upward.", CommandCategory.TOUCH_EVENT, properties = listOf(CommandProperty("duration", "Duration", CommandPropertyType.NUMBER, hint = "Swipe duration in milliseconds.", defaultValue = 400L))),
        CommandDefinition("swipe_down", "Swipe Down", "Perform a native Android swipe downward.", CommandCategory.TOUCH_EVENT, properties = listOf(CommandProperty("duration", "Duration", CommandPropertyType.NUMBER, hint = "Swipe duration in milliseconds.", defaultValue = 400L))),
        CommandDefinition("swipe_left", "Swipe Left", "Perform a native Android swipe toward the left.", CommandCategory.TOUCH_EVENT, properties = listOf(CommandProperty("duration", "Duration", CommandPropertyType.NUMBER, hint = "Swipe duration in milliseconds.", defaultValue = 400L))),
        CommandDefinition("swipe_right", "Swipe Right", "Perform a native Android swipe toward the right.", CommandCategory.TOUCH_EVENT, properties = listOf(CommandProperty("duration", "Duration", CommandPropertyType.NUMBER, hint = "Swipe duration in milliseconds.", defaultValue = 400L))),
        CommandDefinition("click", "Click", "Click an element.", CommandCategory.INTERACTION, defaultTimeoutMs = 30_000, supportsTimeout = true, properties = listOf(selectorProperty())),
        CommandDefinition(
            "type",
            "Type",
            "Type text into an element.",
            CommandCategory.INTERACTION,
            defaultTimeoutMs = 30_000,
            supportsTimeout = true,
            properties = listOf(
                selectorProperty(),
                CommandProperty("text", "Text", CommandPropertyType.MULTILINE_TEXT, required = true, description = "Text to type.")
            )
        ),
        CommandDefinition("clear", "Clear", "Clear an input element.", CommandCategory.INTERACTION, properties = listOf(selectorProperty())),
        CommandDefinition("focus", "Focus", "Focus an element.", CommandCategory.INTERACTION, properties = listOf(selectorProperty())),
        CommandDefinition("keyboard_type", "Keyboard Type", "Send text using the Android keyboard.", CommandCategory.INTERACTION, properties = listOf(CommandProperty("text", "Text", CommandPropertyType.MULTILINE_TEXT, required = true))),
        CommandDefinition("key_press", "Key Press", "Press a keyboard key.", CommandCategory.INTERACTION, properties = listOf(CommandProperty("key", "Key", CommandPropertyType.KEY, required = true, hint = "ENTER, TAB, ESC, CTRL+A"))),
        CommandDefinition("double_click", "Double Click", "Double-click an element.", CommandCategory.INTERACTION, properties = listOf(selectorProperty(), CommandProperty("interval", "Interval", CommandPropertyType.NUMBER, hint = "Milliseconds between clicks.", defaultValue = 100L))),
        CommandDefinition("long_press", "Long Press", "Press and hold an element.", CommandCategory.INTERACTION, properties = listOf(selectorProperty(), CommandProperty("duration", "Duration", CommandPropertyType.NUMBER, hint = "Milliseconds.", defaultValue = 1000L))),
        CommandDefinition("right_click", "Right Click", "Right-click an element.", CommandCategory.INTERACTION, properties = listOf(selectorProperty())),
        CommandDefinition("hover", "Hover", "Move the pointer over an element.", CommandCategory.INTERACTION, properties = listOf(selectorProperty())),
        CommandDefinition("drag", "Drag", "Drag one element onto another.", CommandCategory.INTERACTION, properties = listOf(CommandProperty("source_selector", "Source Selector", CommandPropertyType.SELECTOR, required = true), CommandProperty("target_selector", "Target Selector", CommandPropertyType.SELECTOR, required = true))),
        CommandDefinition("scroll", "Scroll", "Scroll the page or an element.", CommandCategory.INTERACTION, properties = listOf(CommandProperty("selector", "Selector", CommandPropertyType.SELECTOR), CommandProperty("x", "X", CommandPropertyType.NUMBER, defaultValue = 0), CommandProperty("y", "Y", CommandPropertyType.NUMBER, defaultValue = 500))),
        CommandDefinition("select", "Select", "Select an option from a control.", CommandCategory.INTERACTION, properties = listOf(selectorProperty(), CommandProperty("value", "Value", CommandPropertyType.TEXT, required = true))),
        CommandDefinition("find_element", "Find Element", "Find an element on the page.", CommandCategory.ELEMENT, defaultTimeoutMs = 30_000, supportsTimeout = true, properties = listOf(selectorProperty())),
        CommandDefinition("exists", "Exists", "Check whether an element exists.", CommandCategory.ELEMENT, defaultTimeoutMs = 30_000, supportsTimeout = true, properties = listOf(selectorProperty())),
        CommandDefinition("is_visible", "Is Visible", "Check whether an element is visible.", CommandCategory.ELEMENT, defaultTimeoutMs = 30_000, supportsTimeout = true, properties = listOf(selectorProperty())),
        CommandDefinition("get_element_location", "Get Element Location", "Get an element's screen location.", CommandCategory.ELEMENT, properties = listOf(selectorProperty())),
        CommandDefinition("scroll_into_view", "Scroll Into View", "Scroll an element into view.", CommandCategory.ELEMENT, properties = listOf(selectorProperty())),
        CommandDefinition("wait_for_element", "Wait For Element", "Wait until an element is available.", CommandCategory.ELEMENT, defaultTimeoutMs = 30_000, supportsTimeout = true, properties = listOf(selectorProperty())),
        CommandDefinition("get_text", "Get Text", "Read text from an element.", CommandCategory.ELEMENT, properties = listOf(selectorProperty())),
        CommandDefinition("get_html", "Get HTML", "Read HTML from an element.", CommandCategory.ELEMENT, properties = listOf(selectorProperty())),
        CommandDefinition("get_attribute", "Get Attribute", "Read an element attribute.", CommandCategory.ELEMENT, properties = listOf(selectorProperty(), CommandProperty("name", "Attribute", CommandPropertyType.TEXT, required = true))),
        CommandDefinition("set_attribute", "Set Attribute", "Set an element attribute.", CommandCategory.ELEMENT, properties = listOf(selectorProperty(), CommandProperty("name", "Attribute", CommandPropertyType.TEXT, required = true), CommandProperty("value", "Value", CommandPropertyType.TEXT, required = true))),
        CommandDefinition("execute_js", "Execute JavaScript", "Execute JavaScript on the current page.", CommandCategory.JAVASCRIPT, properties = listOf(CommandProperty("script", "JavaScript", CommandPropertyType.MULTILINE_TEXT, required = true))),
        CommandDefinition("dispatch_js_event", "Dispatch JavaScript Event", "Dispatch a JavaScript event.", CommandCategory.JAVASCRIPT, properties = listOf(selectorProperty(), CommandProperty("event", "Event", CommandPropertyType.TEXT, required = true, hint = "click, input, change, etc."))),
        CommandDefinition("sleep", "Sleep", "Pause automation for a period of time.", CommandCategory.CONTROL, properties = listOf(CommandProperty("duration", "Duration", CommandPropertyType.NUMBER, required = true, hint = "Milliseconds.", defaultValue = 1000L))),
        CommandDefinition("set_variable", "Set Variable", "Create or update an automation variable.", CommandCategory.CONTROL, properties = listOf(CommandProperty("name", "Variable Name", CommandPropertyType.TEXT, required = true), CommandProperty("value", "Value", CommandPropertyType.TEXT))),
        CommandDefinition("wait_page_load", "Wait Page Load", "Wait until the page finishes loading.", CommandCategory.CONTROL, defaultTimeoutMs = 30_000, supportsTimeout = true),
        CommandDefinition(
            "http_request",
            "HTTP Request",
            "Send an HTTP request.",
            CommandCategory.NETWORK,
            properties = listOf(
                CommandProperty("method", "Method", CommandPropertyType.SELECT, required = true, options = listOf("GET", "POST", "PUT", "PATCH", "DELETE")),
                CommandProperty("url", "URL", CommandPropertyType.URL, required = true),
                CommandProperty("action", "Action", CommandPropertyType.TEXT, required = true),
                CommandProperty("data", "Data", CommandPropertyType.MULTILINE_TEXT),
                CommandProperty("headers", "Headers", CommandPropertyType.HEADERS)
            )
        ),
        CommandDefinition(
            "report",
            "Report",
            "Send a report to a configured endpoint.",
            CommandCategory.NETWORK,
            properties = listOf(
                CommandProperty("url", "URL", CommandPropertyType.URL, required = true),
                CommandProperty("action", "Action", CommandPropertyType.TEXT, required = true),
                CommandProperty("data", "Data", CommandPropertyType.MULTILINE_TEXT),
                CommandProperty("headers", "Headers", CommandPropertyType.HEADERS)
            )
        ),
        CommandDefinition(
            "connect_script",
            "Connect Script",
            "Run another automation script.",
            CommandCategory.SCRIPT,
            properties = listOf(
                CommandProperty("script_name", "Script Name", CommandPropertyType.TEXT, required = true)
            )
        )
    )

    /**
     * Returns the registry's own list rather than a filtered or rebuilt one, so the result is
     * every regular command in declaration order, beginning with navigate and ending with
     * connect_script. Control blocks from ControlCommandRegistry are not in it; allForPicker is
     * the call that adds them. The declared type is the read-only List interface, so callers get
     * no add or remove methods through it.
     */
    fun all(): List<CommandDefinition> = commands

    /**
     * Returns the first definition whose type matches ignoring case, or null when none does. Only
     * this registry's own list is searched, so a type defined only as a control block in
     * ControlCommandRegistry is not found here even though allForPicker lists it. When a control
     * block shares a type with a regular command, this returns the regular definition.
     */
    fun find(type: String): CommandDefinition? {
        // Only the argument is trimmed; the stored type is compared as written. So find("  Click
        // ") trims to "Click", equals "click" ignoring case, and returns the click definition.
        // find("get text") returns null because the stored type uses an underscore. A blank or
        // whitespace-only argument trims to an empty string, which no stored type equals, so it
        // also returns null.
        return commands.firstOrNull { it.type.equals(type.trim(), ignoreCase = true) }
    }

    /**
     * Returns the regular commands whose category equals the argument, in the same relative order
     * as the main list, or an empty list when none has that category. For example, NAVIGATION
     * gives navigate, back, forward and refresh. CONTROL gives only sleep, set_variable and
     * wait_page_load, since control blocks from ControlCommandRegistry are not consulted here.
     */
    fun byCategory(category: CommandCategory): List<CommandDefinition> {
        // filter builds a new list on each call, so a caller can keep the result without it
        // changing when another category is requested. The test is plain equality on the enum
        // constant.
        return commands.filter { it.category == category }
    }

    // Regular commands followed by the control blocks, wrapped as definitions for the picker.
    fun allForPicker(): List<CommandDefinition> {
        // Control blocks come after every regular command, so regular types win any clash in
        // order. Each control block is rebuilt with the timeout field hidden, isControlCommand set,
        // and its group id carried over as controlGroup, so the picker can tell blocks apart and
        // pair them; their timeout falls back to the CommandDefinition default.
        return (all() + ControlCommandRegistry.all().map { definition ->
            CommandDefinition(
                type = definition.type,
                title = definition.title,
                description = definition.description,
                category = definition.category,
                properties = definition.properties,
                supportsTimeout = false,
                isControlCommand = true,
                controlGroup = definition.groupId
            )
        })
    }
}
