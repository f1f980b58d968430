/*
 * Kinds used to group command definitions, one per CommandDefinition.
 */
package com.zalrelia.browser.automation.builder.command

/** Категории команд. */
enum class CommandCategory {
    NAVIGATION,
    INTERACTION,
    TOUCH_EVENT,
    ELEMENT,
    JAVASCRIPT,
    NETWORK,
    CONTROL,
    SCRIPT,
    CONDITION,
    LOOP,
    FUNCTION,
}
