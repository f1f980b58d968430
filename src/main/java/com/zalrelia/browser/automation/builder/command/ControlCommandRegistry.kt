/*
 * Declares nine flow-control command definitions: the four condition markers, loop start and end,
 * function start and end, and function calls. Each definition has a category, its editable
 * properties and a group. conditionProperty and functionNameProperty supply the property shapes
 * that several definitions share, and all() exposes the fixed list in declaration order.
 */
package com.zalrelia.browser.automation.builder.command

/**
 * The flow-control blocks the runtime handles itself (conditions, loops, functions). Commands of
 * one block share a groupId, so the picker and the validator can pair a start with its end.
 */
object ControlCommandRegistry {

    /**
     * properties defaults to empty for markers that take no input, such as else and the block
     * ends.
     */
    data class ControlCommandDefinition(
        val type: String,
        val title: String,
        val description: String,
        val category: CommandCategory,
        val properties: List<CommandProperty> = emptyList(),
        val groupId: String
    )

    /**
     * Each call builds a new property, so the if and elseif definitions hold separate but equal
     * instances.
     */
    private fun conditionProperty(): CommandProperty {
        return CommandProperty(
            key = "condition",
            title = "Condition",
            type = CommandPropertyType.TEXT,
            required = true,
            hint = "\${count} > 3, exists name, !\${done}",
            description = "Expression evaluated by the runtime."
        )
    }

    private fun functionNameProperty(): CommandProperty {
        return CommandProperty(
            key = "function_name",
            title = "Function Name",
            type = CommandPropertyType.TEXT,
            required = true
        )
    }

    /**
     * loop_start's count is required, numeric and defaults to 1. call_function gets the call group
     * rather than the function group, so it is not grouped with function_start and function_end.
     */
    private val commands: List<ControlCommandDefinition> = listOf(
        ControlCommandDefinition("if", "If", "Run the following commands when the condition is true.", CommandCategory.CONDITION, listOf(conditionProperty()), GROUP_CONDITION),
        ControlCommandDefinition("elseif", "Else If", "Alternative branch checked when earlier conditions were false.", CommandCategory.CONDITION, listOf(conditionProperty()), GROUP_CONDITION),
        ControlCommandDefinition("else", "Else", "Branch run when no condition matched.", CommandCategory.CONDITION, groupId = GROUP_CONDITION),
        ControlCommandDefinition("endif", "End If", "Close the condition block.", CommandCategory.CONDITION, groupId = GROUP_CONDITION),
        ControlCommandDefinition(
            "loop_start",
            "Loop Start",
            "Repeat the following commands; a count of 0 repeats until stopped.",
            CommandCategory.LOOP,
            listOf(CommandProperty("count", "Count", CommandPropertyType.NUMBER, required = true, defaultValue = 1L)),
            GROUP_LOOP
        ),
        ControlCommandDefinition("loop_end", "Loop End", "Close the loop block.", CommandCategory.LOOP, groupId = GROUP_LOOP),
        ControlCommandDefinition("function_start", "Function Start", "Start a named function body.", CommandCategory.FUNCTION, listOf(functionNameProperty()), GROUP_FUNCTION),
        ControlCommandDefinition("function_end", "Function End", "Close the function body.", CommandCategory.FUNCTION, groupId = GROUP_FUNCTION),
        ControlCommandDefinition("call_function", "Call Function", "Run a function defined in this script.", CommandCategory.FUNCTION, listOf(functionNameProperty()), GROUP_CALL)
    )

    /**
     * Returns the same list on every call, in the order declared above.
     */
    fun all(): List<ControlCommandDefinition> = commands

    /**
     * These constants are inlined at compile time, so the list above can use them even though they
     * are declared after it.
     */
    const val GROUP_CONDITION = "condition"
    const val GROUP_LOOP = "loop"
    const val GROUP_FUNCTION = "function"
    const val GROUP_CALL = "call"
}
