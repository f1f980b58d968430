package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.parser.ScriptCommand

/**
 * Represents one active function execution frame.
 *
 * FunctionFrame is a runtime checkpoint. It stores enough information to describe
 * which function is currently running and which command inside that function is active.
 *
 * Example call stack:
 *
 * main script
 *  -> call_function("login")
 *     -> call_function("open_modem")
 *        -> call_function("check_running")
 *
 * Each active function gets its own FunctionFrame.
 */
class FunctionFrame(
    val functionName: String,
    val commands: List<ScriptCommand>
) {
    /**
     * -1 means no command has been taken yet, so the first advance moves to index 0.
     */
    var currentCommandIndex: Int = -1
        private set

    val commandCount: Int
        get() = commands.size

    fun currentCommand(): ScriptCommand? {
        return commands.getOrNull(currentCommandIndex)
    }

    fun nextCommand(): ScriptCommand? {
        return commands.getOrNull(currentCommandIndex + 1)
    }

    /**
     * Moves forward only when a command exists; past the end the index stays put and null is
     * returned.
     */
    fun advance(): ScriptCommand? {
        val nextIndex = currentCommandIndex + 1
        return if (nextIndex in commands.indices) {
            currentCommandIndex = nextIndex
            commands[nextIndex]
        } else {
            null
        }
    }

    /**
     * One-based for messages: index -1 gives 0, index 0 gives 1.
     */
    fun currentCommandNumber(): Int {
        return if (currentCommandIndex >= 0) {
            currentCommandIndex + 1
        } else {
            0
        }
    }

    fun hasNextCommand(): Boolean {
        return currentCommandIndex + 1 in commands.indices
    }

    fun isFinished(): Boolean {
        // True once the last command is current; for an empty list lastIndex is -1, so it is true
        // from the start.
        return currentCommandIndex >= commands.lastIndex
    }

    fun isEmpty(): Boolean {
        return commands.isEmpty()
    }

    fun reset() {
        currentCommandIndex = -1
    }

    override fun toString(): String {
        return "FunctionFrame(functionName='$functionName', currentCommandIndex=$currentCommandIndex, commandCount=$commandCount)"
    }
}
