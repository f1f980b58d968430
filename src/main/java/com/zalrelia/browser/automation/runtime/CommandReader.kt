/*
 * Runs a parsed automation script one command at a time, using an integer index that the loop,
 * condition and function handlers can move forward or back. Each step checks for a stop request,
 * then sends the command to the loop handlers, the condition manager, the function-marker handling
 * or executeCommand, in that order. Nested loops are tracked on a stack of frames, and each frame
 * has exactly one open LoopManager scope. Function bodies are collected into the registry before
 * the run starts. In the main flow they are skipped and only run through call_function. Results
 * can be written into loop or script variables, and every failure path marks the state failed and
 * closes open loops before it returns.
 */
package com.zalrelia.browser.automation.runtime

import android.util.Log
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.automation.parser.CommandStatus
import com.zalrelia.browser.automation.parser.ScriptCommand
import com.zalrelia.browser.automation.parser.ScriptDefinition
import com.zalrelia.browser.automation.storage.AutomationScriptLogFile
import kotlinx.coroutines.CancellationException

/**
 * The loop stack, the condition manager and the preserve flag belong to the instance, so every
 * execute call on the same instance shares them.
 */
class CommandReader(
    private val state: ExecutionState,
    private val resolver: VariableResolver,
    private val conditionEvaluator: ConditionEvaluator,
    private val actionFactory: ActionFactory,
    private val automationLogFile: AutomationScriptLogFile
) {
    /**
     * Stays null until setFunctionExecutor is called. While it is null, every call_function
     * command fails and no function body runs.
     */
    private var functionExecutor: FunctionExecutor? = null
    /**
     * While this is null, registerFunctions returns at once, so the setter must be called before
     * execute for any function to be registered.
     */
    private var functionRegistry: FunctionRegistry? = null

    fun setFunctionExecutor(executor: FunctionExecutor) {
        this.functionExecutor = executor
    }

    fun setFunctionRegistry(registry: FunctionRegistry) {
        this.functionRegistry = registry
    }

    /**
     * Built from the injected evaluator. Its state is reset at the start of every execute call and
     * by resetConditionState.
     */
    private val conditionManager = ConditionManager(conditionEvaluator)
    /**
     * Scopes are opened and closed in step with loopStack: a push opens one scope, a pop closes
     * one, and a repeat closes the finished iteration's scope and opens a fresh one.
     */
    private val loopManager = LoopManager(state)

    /**
     * startIndex is the loop_start position, and each pass resumes at startIndex + 1. endIndex is
     * the matching loop_end or, if there is none, the last index. iteration counts finished passes
     * and starts at 0.
     */
    private data class LoopFrame(
        val startIndex: Int,
        val endIndex: Int,
        val count: Int,
        var iteration: Int = 0
    )

    /**
     * The innermost active loop is the last element, and only that frame is checked by
     * handleLoopEnd and handleLoopEof.
     */
    private val loopStack = mutableListOf<LoopFrame>()

    /**
     * Holds the value passed to the latest execute call so that closeActiveLoops can decide
     * whether to wipe loop variables.
     */
    private var preserveExistingLoopScopes: Boolean = false

    /**
     * Returns Success only when the index runs past the last command with every loop finished. It
     * returns the command's own Failure when a command fails, and a Failure with a message for a
     * stop request, a structural error or an unexpected throw.
     */
    suspend fun execute(
        script: ScriptDefinition,
        scriptName: String,
        preserveExistingLoopScopes: Boolean = false
    ): AutomationResult {
        // Functions are registered before anything runs, so a call_function anywhere in the list
        // can find a function defined later in the list.
        registerFunctions(script.commands)

        state.start(script.commands.size)
        this.preserveExistingLoopScopes = preserveExistingLoopScopes
        // With preserve set to false, leftover frames and loop variables from an earlier run are
        // dropped. With it set to true, both are kept as they are.
        if (!preserveExistingLoopScopes) {
            loopStack.clear()
            state.variables.clearLoops()
        }
        conditionManager.reset()

        // This is the position of the next command. Loop repeats move it back to startIndex + 1,
        // and skipped function bodies or condition branches move it forward.
        var index = 0

        try {
            while (true) {
                // The stop flag is only read here, between commands, so a stop request takes
                // effect before the next command starts and does not interrupt one that is already
                // running.
                if (state.stopRequested) {
                    closeActiveLoops()
                    state.stop()

                    return AutomationResult.Failure(
                        "Automation stopped by user."
                    )
                }

                // Reaching the end of the list with loops still open counts as an implicit
                // loop_end for the innermost frame. This is how a loop with no matching loop_end
                // repeats.
                if (index >= script.commands.size) {
                    Log.d(
                        "PBX-SCRIPT-RUNTIME-TEST",
                        "EOF reached index=$index commandCount=${script.commands.size} activeLoops=${loopStack.size}"
                    )

                    if (loopStack.isNotEmpty()) {
                        Log.d(
                            "PBX-SCRIPT-RUNTIME-TEST",
                            "EOF -> HANDLE LOOP EOF activeLoops=${loopStack.size}"
                        )

                        when (val decision = handleLoopEof()) {
                            is LoopDecision.Continue -> {
                                Log.d(
                                    "PBX-SCRIPT-RUNTIME-TEST",
                                    "EOF LOOP DECISION -> nextIndex=${decision.nextIndex} activeLoops=${loopStack.size}"
                                )

                                // A nextIndex of -1 means the innermost frame has finished its
                                // last pass and has been popped, so there is no jump back.
                                if (decision.nextIndex != -1) {
                                    index = decision.nextIndex
                                    continue
                                }
                            }

                            is LoopDecision.Error -> {
                                state.fail()
                                closeActiveLoops()

                                return AutomationResult.Failure(
                                    decision.message
                                )
                            }
                        }

                        // Outer frames remain, so the index is set to the end again and the next
                        // pass gives the next frame its own EOF. For example, an inner loop with
                        // count 2 and an outer loop with count 2 jump back twice each, and the
                        // outer jump re-runs the inner loop_start, which pushes a new frame.
                        if (loopStack.isNotEmpty()) {
                            index = script.commands.size
                            continue
                        }
                    }

                    // This point is reached only with an empty loop stack, so closeActiveLoops
                    // here only clears loop variables, and only when preserve is false.
                    closeActiveLoops()
                    state.complete()

                    automationLogFile.appendLine("==================================================")
                    automationLogFile.appendLine("AUTOMATION COMPLETED")
                    automationLogFile.appendLine("==================================================")

                    return AutomationResult.Success(
                        "Script completed successfully."
                    )
                }

                val command = script.commands[index]

                automationLogFile.appendLine("[COMMAND] index=$index type=${command.type}")

                Log.d(
                    "PBX-SCRIPT-RUNTIME-TEST",
                    "EXEC index=$index type=${command.type} status=${command.status} activeLoops=${loopStack.size}"
                )

                // Loop commands never reach executeCommand: every enabled branch below either
                // continues with a new index or returns a Failure.
                if (isLoopCommand(command)) {
                    if (command.type.trim().lowercase() == "loop_start") {
                        // A disabled loop_start pushes no frame and opens no scope, so the
                        // commands after it run once in the surrounding scope.
                        if (command.status == CommandStatus.DISABLED) {
                            Log.d(
                                "PBX-SCRIPT-RUNTIME-TEST",
                                "LOOP_END DISABLED -> IGNORE index=$index activeLoops=${loopStack.size}"
                            )

                            index++
                            continue
                        }

                        // The count is resolved and checked here, and a frame is pushed, before
                        // the body's first command runs.
                        when (val decision = handleLoopStart(script.commands, index, command)
                        ) {
                            is LoopDecision.Continue -> {
                                index = decision.nextIndex
                                continue
                            }

                            is LoopDecision.Error -> {
                                state.fail()
                                closeActiveLoops()

                                return AutomationResult.Failure(
                                    decision.message
                                )
                            }
                        }
                    }

                    if (command.type.trim().lowercase() == "loop_end") {
                        // A disabled loop_end is stepped over. findMatchingLoopEnd also skips it
                        // when pairing, so it never closes a frame.
                        if (command.status == CommandStatus.DISABLED) {
                            Log.d(
                                "PBX-SCRIPT-RUNTIME-TEST",
                                "LOOP_END DISABLED -> IGNORE index=$index activeLoops=${loopStack.size}"
                            )

                            index++
                            continue
                        }

                        Log.d(
                            "PBX-SCRIPT-RUNTIME-TEST",
                            "LOOP_END ENABLED -> HANDLE index=$index activeLoops=${loopStack.size}"
                        )

                        when (val decision =
                            handleLoopEnd(script.commands, index)
                        ) {
                            is LoopDecision.Continue -> {
                                index = decision.nextIndex
                                continue
                            }

                            is LoopDecision.Error -> {
                                state.fail()
                                closeActiveLoops()

                                return AutomationResult.Failure(
                                    decision.message
                                )
                            }
                        }
                    }
                }

                // if, elseif, else and endif are all handled by the condition manager, which
                // decides which branch runs by returning the next index.
                if (isConditionCommand(command)) {
                    if (command.status == CommandStatus.DISABLED) {
                        Log.d(
                            "PBX-SCRIPT-RUNTIME-TEST",
                            "LOOP_END DISABLED -> IGNORE index=$index activeLoops=${loopStack.size}"
                        )

                        index++
                        continue
                    }

                    // Parameters are resolved before evaluation, so variables inside a condition
                    // use their values at this moment. A resolution error ends the whole run.
                    val resolvedCommand = try {
                        resolveCommand(command)
                    } catch (error: Throwable) {
                        state.fail()
                        closeActiveLoops()

                        return AutomationResult.Failure(
                            error.message
                                ?: "Failed to resolve condition parameters.",
                            error
                        )
                    }

                    when (val decision =
                        conditionManager.handle(
                            script.commands,
                            index,
                            resolvedCommand
                        )
                    ) {
                        is ConditionManager.ConditionDecision.Continue -> {
                            index = decision.nextIndex
                            continue
                        }

                        is ConditionManager.ConditionDecision.Error -> {
                            state.fail()
                            closeActiveLoops()

                            return AutomationResult.Failure(
                                decision.message
                            )
                        }
                    }
                }

                // function_start and function_end are structural markers here. Their bodies were
                // taken out by registerFunctions and run only through call_function.
                if (isFunctionCommand(command)) {
                    if (command.type.trim().lowercase() ==
                        "function_start"
                    ) {
                        Log.d(
                            "PBX-SCRIPT-RUNTIME-TEST",
                            "FUNCTION_START -> SKIP BODY index=$index"
                        )

                        // Skipping to one past the matching function_end keeps function bodies
                        // from running inline where they are defined.
                        val matchingEndIndex = findMatchingFunctionEnd(
                            commands = script.commands,
                            startIndex = index
                        )

                        if (matchingEndIndex == null) {
                            state.fail()
                            closeActiveLoops()

                            return AutomationResult.Failure(
                                "function_start at index $index has no matching function_end."
                            )
                        }

                        index = matchingEndIndex + 1
                        continue
                    }

                    // A function_end reached on its own, without its function_start being skipped,
                    // is treated as a no-op.
                    if (command.type.trim().lowercase() == "function_end"
                    ) {
                        Log.d(
                            "PBX-SCRIPT-RUNTIME-TEST",
                            "FUNCTION_END -> STRUCTURAL index=$index"
                        )

                        index++
                        continue
                    }
                }

                // A null result means the command was disabled. It then leaves the state's last
                // result unchanged and the run simply moves on.
                val result = executeCommand(
                    index = index,
                    command = command
                )

                if (result != null) {
                    state.setResult(result)

                    // A failed command ends the run at once. Its message and any cause are logged
                    // before the loops are closed and the same result is returned.
                    if (result is AutomationResult.Failure) {
                        automationLogFile.appendLine("[FAILURE] index=$index")
                        automationLogFile.appendLine("message=${result.message}")

                        result.cause?.let {
                            automationLogFile.appendLine("cause=$it")
                        }

                        state.fail()
                        closeActiveLoops()

                        return result
                    }
                }

                index++
            }
        } catch (error: Throwable) {
            // Any unexpected throw still closes open loop scopes before marking the state failed;
            // a cancellation then goes on to the caller.
            closeActiveLoops()
            state.fail()
            if (error is CancellationException) throw error

            return AutomationResult.Failure(
                error.message ?: "Script execution failed.",
                error
            )
        }
    }

    /**
     * Each pop is paired with one endScope, which keeps the one-scope-per-frame rule. Loop
     * variables are cleared afterwards unless the current run was started with preserve set to
     * true.
     */
    private fun closeActiveLoops() {
        while (loopStack.isNotEmpty()) {
            loopManager.endScope()

            loopStack.removeAt(
                loopStack.lastIndex
            )
        }

        if (!preserveExistingLoopScopes) {
            state.variables.clearLoops()
        }
    }

    private fun isFunctionCommand(
        command: ScriptCommand
    ): Boolean {
        // Types are compared after trimming and lowercasing, so " Function_Start " matches
        // function_start. The other type checks in this class work the same way.
        val type = command.type.trim().lowercase()

        return type == "function_start" ||
                type == "function_end"
    }

    /**
     * Starting at a function_start, the depth becomes 1, and each nested start adds one. For
     * example, start, start, end, end gives the depths 1, 2, 1, 0, so the second end is returned.
     * Command status is not consulted, and null means the depth never returned to 0.
     */
    private fun findMatchingFunctionEnd(
        commands: List<ScriptCommand>,
        startIndex: Int
    ): Int? {
        var depth = 0

        for (index in startIndex until commands.size) {
            val type = commands[index]
                .type
                .trim()
                .lowercase()

            if (type == "function_start") {
                depth++
                continue
            }

            if (type == "function_end") {
                depth--

                if (depth == 0) {
                    return index
                }
            }
        }

        return null
    }

    private fun isConditionCommand(
        command: ScriptCommand
    ): Boolean {
        val type = command.type.trim().lowercase()

        return type == "if" ||
                type == "else" ||
                type == "elseif" ||
                type == "endif"
    }

    private fun isLoopCommand(
        command: ScriptCommand
    ): Boolean {
        val type = command.type.trim().lowercase()

        return type == "loop_start" ||
                type == "loop_end"
    }


    /**
     * Continue carries the next index to run, and -1 is used by handleLoopEof to mean no jump.
     * Error carries a message that execute turns into a Failure.
     */
    private sealed class LoopDecision {
        data class Continue(val nextIndex: Int) : LoopDecision()
        data class Error(val message: String) : LoopDecision()
    }

    private fun handleLoopStart(
        commands: List<ScriptCommand>,
        index: Int,
        command: ScriptCommand
    ): LoopDecision {
        // The count may be a variable reference, so it is resolved once when the loop is entered
        // and not on every pass.
        val resolved = try {
            resolveCommand(command)
        } catch (error: Throwable) {
            return LoopDecision.Error(
                error.message ?: "Failed to resolve loop parameters."
            )
        }

        val rawCount = resolved.parameters["count"]
            ?: return LoopDecision.Error("loop_start requires 'count'.")

        // A numeric value is truncated by toInt, so 2.7 gives 2. A string is trimmed and parsed,
        // so " 5 " gives 5, while "five" gives null and produces the error.
        val count = when (rawCount) {
            is Number -> rawCount.toInt()
            else -> rawCount.toString().trim().toIntOrNull()
        } ?: return LoopDecision.Error("Invalid loop count: $rawCount")


        if (count < 0) {
            return LoopDecision.Error("Loop count cannot be negative: $count")
        }

        // Without a matching loop_end, the frame's end is the last index, and passes then end when
        // the index runs off the list and handleLoopEof takes over.
        val matchingEndIndex = findMatchingLoopEnd(commands, index)
            ?: commands.lastIndex

        // count == 0 means infinite loop
        loopStack.add(
            LoopFrame(
                startIndex = index,
                endIndex = matchingEndIndex,
                count = count,
                iteration = 0
            )
        )

        // This is the scope for the first pass. handleLoopEnd or handleLoopEof closes it.
        loopManager.startScope()

        return LoopDecision.Continue(index + 1)
    }

    /**
     * Disabled loop markers are left out of the depth count. For example, loop_start, disabled
     * loop_start, loop_end at indices 0, 1, 2 pairs 0 with 2.
     */
    private fun findMatchingLoopEnd(commands: List<ScriptCommand>, startIndex: Int): Int? {
        var depth = 0

        for (i in startIndex until commands.size) {
            val type = commands[i].type.trim().lowercase()
            when (type) {
                "loop_start" -> {
                    if (commands[i].status != CommandStatus.DISABLED) {
                        depth++
                    }
                }

                "loop_end" -> {
                    if (commands[i].status != CommandStatus.DISABLED) {
                        depth--

                        if (depth == 0) return i
                    }
                }
            }
        }

        return null
    }

    /**
     * Only the innermost frame is considered. The return value is either a jump back to the body
     * start or a move past this loop_end.
     */
    private fun handleLoopEnd(commands: List<ScriptCommand>, index: Int): LoopDecision {
        val frame = loopStack.lastOrNull()

        Log.d(
            "PBX-SCRIPT-RUNTIME-TEST",
            "LOOP END index=$index iteration=${frame?.iteration} count=${frame?.count}"
        )

        // A loop_end with no active frame, such as one that follows a disabled loop_start, is
        // passed over.
        if (frame == null) {
            return LoopDecision.Continue(index + 1)
        }

        // Ignore unmatched loop_end commands until their matching loop_start frame is reached
        // فقط loop_end مربوط به loop فعلی را اجرا کن، نه loop_end های داخل body
        if (frame.endIndex != -1 && frame.endIndex != index) {
            Log.d(
                "PBX-SCRIPT-RUNTIME-TEST",
                "LOOP END SKIP current=$index expected=${frame.endIndex}"
            )

            return LoopDecision.Continue(index + 1)
        }

        // The finished pass's scope is closed first, so values stored in it do not carry into the
        // next pass.
        loopManager.endScope()

        // With count 3, the checks at iteration 0 and 1 pass (1 < 3, 2 < 3) and jump back, while
        // at iteration 2 the check 3 < 3 fails and the frame is popped, so the body runs three
        // times. With count 1, the body runs once.
        if (frame.count == 0 || frame.iteration + 1 < frame.count) {
            frame.iteration++
            // Create a fresh scope for the next iteration
            loopManager.startScope()
            return LoopDecision.Continue(frame.startIndex + 1)
        }

        // The frame is popped without opening a new scope, because its scope was already closed
        // above.
        loopStack.removeAt(loopStack.lastIndex)
        return LoopDecision.Continue(index + 1)
    }

    /**
     * Applies the same repeat rule as handleLoopEnd to the innermost frame when the list is
     * exhausted. It returns -1 when there is no frame or when the frame has just been popped.
     */
    private fun handleLoopEof(): LoopDecision {
        val frame = loopStack.lastOrNull()
            ?: return LoopDecision.Continue(-1)

        Log.d(
            "PBX-SCRIPT-RUNTIME-TEST",
            "LOOP EOF iteration=${frame.iteration} count=${frame.count}"
        )

        loopManager.endScope()

        if (frame.count == 0 || frame.iteration + 1 < frame.count) {
            frame.iteration++

            Log.d(
                "PBX-SCRIPT-RUNTIME-TEST",
                "LOOP EOF NEXT iteration=${frame.iteration} jump=${frame.startIndex + 1}"
            )

            loopManager.startScope()
            return LoopDecision.Continue(frame.startIndex + 1)
        }

        loopStack.removeAt(loopStack.lastIndex)
        return LoopDecision.Continue(-1)
    }

    /**
     * Returns null only for a disabled command. Otherwise it returns the call_function result, a
     * Failure from resolution or action creation, or the action's result or a wrapped error.
     */
    suspend fun executeCommand(index: Int, command: ScriptCommand): AutomationResult? {
        if (command.status == CommandStatus.DISABLED) {
            return null
        }

        // The state is told which command is running before resolution, so a resolution failure is
        // reported against this command.
        state.beginCommand(index, command.type, command.label)

        val resolvedCommand = try {
            resolveCommand(command)
        } catch (error: Throwable) {
            // Failures from resolution and action creation return before
            // storeResultVariableIfNeeded, so the command's variable is not written in those
            // cases.
            return AutomationResult.Failure(
                error.message ?: "Failed to resolve command parameters.",
                error
            )
        }

        // call_function does not go through the action factory. Its result is stored in the
        // command's variable just like an action's result.
        if (resolvedCommand.type.trim().lowercase() == "call_function") {
            val result = executeFunctionCall(resolvedCommand)
            storeResultVariableIfNeeded(
                command = resolvedCommand,
                result = result
            )
            return result
        }

        val action = try {
            actionFactory.create(resolvedCommand)
        } catch (error: Throwable) {
            return AutomationResult.Failure(
                error.message ?: "Unable to create action: ${resolvedCommand.type}",
                error
            )
        }

        // Exceptions thrown by an action are turned into a Failure so the result can still be
        // stored in a variable before the run stops; a cancellation is rethrown.
        val result = try {
            action.execute(state.context)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            AutomationResult.Failure(
                error.message ?: "Command execution failed: ${resolvedCommand.type}",
                error
            )
        }

        storeResultVariableIfNeeded(
            command = resolvedCommand,
            result = result
        )

        return result
    }

    /**
     * Returns the command itself when it has no parameters. Otherwise it returns a command whose
     * parameter values have been passed through the resolver. Resolution happens on every run of a
     * command, so a loop body sees variables as they stand on each pass.
     */
    private fun resolveCommand(command: ScriptCommand): ScriptCommand {
        if (command.parameters.isEmpty()) {
            return command
        }

        val resolvedParameters =
            command.parameters.mapValues { (key, value) ->
                val resolved = resolver.resolveValue(value)

                Log.d(
                    "PBX-SCRIPT-RUNTIME",
                    "RESOLVE PARAM | command=${command.type} | parameter=$key | original=$value | resolved=$resolved"
                )

                resolved
            }

        return command.copy(
            parameters = resolvedParameters
        )
    }

    /**
     * Clears the registry and then scans the whole list, registering each named function_start
     * with the body up to its matching function_end. Problems are only logged, so a bad definition
     * never stops the run at this stage.
     */
    private fun registerFunctions(
        commands: List<ScriptCommand>
    ) {
        val registry = functionRegistry ?: return

        registry.clear()

        var index = 0

        while (index < commands.size) {
            val current = commands[index]

            if (
                current.type.trim().lowercase() !=
                "function_start"
            ) {
                index++
                continue
            }

            // A missing or blank function_name skips only this marker, so the scan goes on to the
            // commands inside it.
            val functionName =
                current.parameters["function_name"]
                    ?.toString()
                    ?.trim()
                    .orEmpty()

            if (functionName.isBlank()) {
                Log.e(
                    "PBX-SCRIPT-RUNTIME-TEST",
                    "FUNCTION REGISTRATION FAILED: function_start at index=$index has no function_name."
                )

                index++
                continue
            }

            // If no matching end is found, the scan moves on by one command and the unmatched body
            // is not registered.
            val endIndex = findMatchingFunctionEnd(
                commands = commands,
                startIndex = index
            )

            if (endIndex == null) {
                Log.e(
                    "PBX-SCRIPT-RUNTIME-TEST",
                    "FUNCTION REGISTRATION FAILED: function '$functionName' has no matching function_end."
                )

                index++
                continue
            }

            // Nested function_start and function_end markers are removed, but the commands between
            // them stay in the outer body.
            val bodyCommands = commands
                .subList(
                    index + 1,
                    endIndex
                )
                .filter { command ->
                    val type = command.type.trim().lowercase()

                    type != "function_start" &&
                            type != "function_end"
                }

            if (bodyCommands.isEmpty()) {
                Log.e(
                    "PBX-SCRIPT-RUNTIME-TEST",
                    "FUNCTION REGISTRATION FAILED: function '$functionName' contains no commands."
                )

                // An empty body is skipped entirely, including its markers.
                index = endIndex + 1
                continue
            }

            try {
                registry.register(
                    functionName,
                    bodyCommands
                )

                Log.d(
                    "PBX-SCRIPT-RUNTIME-TEST",
                    "FUNCTION REGISTERED: name=$functionName commands=${bodyCommands.size}"
                )

                bodyCommands.forEachIndexed { commandIndex, command ->
                    Log.d(
                        "PBX-SCRIPT-RUNTIME-TEST",
                        "FUNCTION BODY: name=$functionName index=$commandIndex type=${command.type}"
                    )
                }
            } catch (error: Throwable) {
                Log.e(
                    "PBX-SCRIPT-RUNTIME-TEST",
                    "FUNCTION REGISTRATION FAILED: name=$functionName error=${error.message ?: "unknown error"}"
                )
            }

            // The scan resumes after the whole definition, so a function_start nested inside a
            // registered body is never registered on its own.
            index = endIndex + 1
        }
    }

    /**
     * Checks that an executor is connected and that a non-blank function_name was given, then
     * passes the trimmed name to the executor and returns its result unchanged.
     */
    private suspend fun executeFunctionCall(
        command: ScriptCommand
    ): AutomationResult {
        val executor = functionExecutor
            ?: return AutomationResult.Failure(
                "FunctionExecutor is not connected."
            )

        val rawFunctionName = command.parameters["function_name"]
            ?: return AutomationResult.Failure(
                "call_function requires 'function_name'."
            )

        val functionName = rawFunctionName.toString().trim()

        if (functionName.isBlank()) {
            return AutomationResult.Failure(
                "call_function has an empty 'function_name'."
            )
        }

        return executor.execute(
            functionName
        )
    }

    private fun storeResultVariableIfNeeded(
        command: ScriptCommand,
        result: AutomationResult
    ) {
        // A result is stored only when the command names a variable, and then it is stored whether
        // the command succeeded or failed.
        val variableName = command.variable ?: return

        storeActionResult(
            variableName = variableName,
            result = result
        )
    }

    private fun storeActionResult(
        variableName: String,
        result: AutomationResult
    ) {
        // A Success stores its data, a Failure stores false, and Running stores true, so a script
        // can test the variable in a later condition.
        val value: Any? = when (result) {
            is AutomationResult.Success -> result.data
            is AutomationResult.Failure -> false
            AutomationResult.Running -> true
        }

        // Inside a loop, the value goes to loop variables, which are cleared when the loops close
        // unless preserve is set. Otherwise it goes to script variables.
        val isInsideLoop = state.variables.isInsideLoop()

        if (isInsideLoop) {
            state.variables.setLoop(variableName, value)
        } else {
            state.variables.setScript(variableName, value)
        }
    }

    /**
     * Resets the condition manager's state outside execute, which does the same at its start.
     */
    fun resetConditionState() {
        conditionManager.reset()
    }

    /**
     * Only sets the flag in the state. The execute loop reads it before its next command.
     */
    fun requestStop() {
        state.requestStop()
    }
}
