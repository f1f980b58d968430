/*
 * Runs a named function from the registry by pushing a frame onto an in-memory stack, stepping
 * through its commands, and popping the frame in a finally block whatever the outcome. A
 * call_function command recurses back into execute, so the stack holds one frame for each active
 * nested call and lets the name check reject any name already open. Other commands go to the
 * command reader along with the frame's current index. A stop flag on the shared execution state
 * is checked before each command.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.automation.parser.CommandStatus
import com.zalrelia.browser.automation.parser.ScriptCommand

/**
 * Executes stored automation functions.
 *
 * This executor is responsible for:
 *
 * - validating a function name
 * - creating a FunctionFrame
 * - pushing that frame onto the call stack
 * - executing the function command by command
 * - supporting nested function calls
 * - popping the frame after completion, failure, or stop request
 * - reporting clear success/failure results
 */
class FunctionExecutor(
    private val registry: FunctionRegistry,
    private val commandReader: CommandReader,
    private val state: ExecutionState,
    private val resolver: VariableResolver
) {
    /**
     * Innermost frame is last: execute appends and removeFrame drops, so the list mirrors the
     * nesting of active calls.
     */
    private val frames = mutableListOf<FunctionFrame>()

    suspend fun execute(functionName: String): AutomationResult {
        if (functionName.isBlank()) {
            return AutomationResult.Failure(
                message = "Function name cannot be empty."
            )
        }

        val definition = registry.get(functionName)
            ?: return AutomationResult.Failure(
                message = "Function not found: $functionName"
            )

        // Every open frame is compared, so direct self-calls and indirect cycles (a calls b calls
        // a) both fail instead of nesting without end.
        if (frames.any { it.functionName == functionName }) {
            return AutomationResult.Failure(
                message = "Function '$functionName' cannot call itself."
            )
        }

        if (definition.commands.isEmpty()) {
            return AutomationResult.Failure(
                message = "Function contains no commands: $functionName"
            )
        }

        val frame = FunctionFrame(
            functionName = definition.name,
            commands = definition.commands
        )

        // Pushed only after every check has passed, so a rejected call never leaves a frame
        // behind.
        frames += frame

        return try {
            executeFrame(frame)
        } finally {
            // Runs on success, failure, stop and thrown exceptions alike, so a failed nested call
            // cannot leave its name on the stack and make later calls to it look like recursion.
            removeFrame(frame)
        }
    }

    private suspend fun executeFrame(
        frame: FunctionFrame
    ): AutomationResult {
        // Seed value, returned unchanged only when every command is disabled; for example, a
        // function of two disabled commands returns this Success.
        var result: AutomationResult = AutomationResult.Success(
            data = "Function started: ${frame.functionName}"
        )

        while (frame.hasNextCommand()) {
            if (state.stopRequested) {
                return AutomationResult.Failure(
                    message = "Automation stopped by user while executing function: ${frame.functionName}"
                )
            }

            // advance moves the index before the command runs, so the failure message below names
            // the failing command's 1-based number: index 2 is reported as command 3.
            val command = frame.advance() ?: break

            // A skipped command yields no result; the previous result is kept.
            result = executeCommand(
                frame = frame,
                command = command
            ) ?: result

            // A nested call's failure is wrapped again by each enclosing frame, so a failure two
            // levels deep carries two function prefixes.
            if (result is AutomationResult.Failure) {
                return AutomationResult.Failure(
                    message = "Function '${frame.functionName}' failed at command ${frame.currentCommandNumber()}: ${result.message}",
                    cause = result.cause
                )
            }
        }

        return result
    }

    private suspend fun executeCommand(
        frame: FunctionFrame,
        command: ScriptCommand
    ): AutomationResult? {
        if (command.status == CommandStatus.DISABLED) {
            return null
        }

        // Handled here rather than by the command reader so that the nested call goes through
        // execute and gets its own frame and name check.
        if (command.type == "call_function") {
            val rawFunctionName = command.parameters["function_name"]
                ?: return AutomationResult.Failure(
                    message = "call_function command requires 'function_name'."
                )

            // The raw value is resolved first, so the name can come from a variable. A resolution
            // that yields null or only whitespace falls through to the empty-name failure below.
            val functionName = resolver
                .resolveValue(rawFunctionName)
                ?.toString()
                ?.trim()

            if (functionName.isNullOrBlank()) {
                return AutomationResult.Failure(
                    message = "call_function has an empty 'function_name'."
                )
            }

            return execute(functionName)
        }

        return commandReader.executeCommand(
            index = frame.currentCommandIndex,
            command = command
        )
    }

    private fun removeFrame(frame: FunctionFrame) {
        // Frames finish innermost-first, so the usual case pops the top. The general remove covers
        // any other order.
        if (frames.lastOrNull() === frame) {
            frames.removeAt(frames.lastIndex)
        } else {
            frames.remove(frame)
        }
    }

    /**
     * Innermost running function, or null when no function is active.
     */
    fun currentFunctionName(): String? = frames.lastOrNull()?.functionName

    fun callDepth(): Int = frames.size

    fun isExecutingFunction(): Boolean = frames.isNotEmpty()

    fun callStack(): List<String> = frames.map { it.functionName }

    fun exists(functionName: String): Boolean = registry.contains(functionName)

    fun functionNames(): Set<String> = registry.names()
}
