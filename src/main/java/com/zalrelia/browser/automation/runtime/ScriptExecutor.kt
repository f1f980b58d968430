/*
 * Runs one parsed script to completion and returns its result, framing the run with started and
 * finished banners in the automation log. Each call builds a fresh ExecutionState, CommandReader
 * and FunctionExecutor, links the reader and the function executor to each other, and lets the
 * reader walk the script. The context, variable store, resolver, evaluator, factory, function
 * registry and log file come from the constructor and are handed to every run.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.automation.parser.ScriptDefinition
import com.zalrelia.browser.automation.storage.AutomationScriptLogFile
import kotlinx.coroutines.CancellationException

class ScriptExecutor(
    private val context: AutomationContext,
    private val variables: VariableStore,
    private val resolver: VariableResolver,
    private val conditionEvaluator: ConditionEvaluator,
    private val actionFactory: ActionFactory,
    private val functionRegistry: FunctionRegistry,
    private val automationLogFile: AutomationScriptLogFile
) {

    suspend fun execute(
        script: ScriptDefinition,
        scriptName: String,
        preserveExistingLoopScopes: Boolean = false
    ): AutomationResult {
        // The blank line and banner mark where this run starts in a log that may already hold
        // earlier output; the name is logged exactly as passed.
        automationLogFile.appendLine("")
        automationLogFile.appendLine("==================================================")
        automationLogFile.appendLine("CHILD SCRIPT STARTED")
        automationLogFile.appendLine("SCRIPT: $scriptName")
        automationLogFile.appendLine("==================================================")

        // Any throwable from setup or from the reader becomes a Failure result, so the finished
        // banner is always written and callers never see an exception from this method, except
        // a cancellation, which is rethrown.
        val result = try {
            val state = ExecutionState(
                context = context,
                variables = variables
            )

            val reader = CommandReader(
                state = state,
                resolver = resolver,
                conditionEvaluator = conditionEvaluator,
                actionFactory = actionFactory,
                automationLogFile = automationLogFile
            )

            val functionExecutor = FunctionExecutor(
                registry = functionRegistry,
                commandReader = reader,
                state = state,
                resolver = resolver
            )

            // The function executor needs the reader and the reader needs the function executor,
            // so both are built first and then joined here, before reader.execute is called.
            reader.setFunctionExecutor(functionExecutor)
            reader.setFunctionRegistry(functionRegistry)

            reader.execute(
                script = script,
                scriptName = scriptName,
                preserveExistingLoopScopes = preserveExistingLoopScopes
            )
        } catch (cancellation: CancellationException) {
            // Caught ahead of the Throwable branch, which would otherwise turn a coroutine
            // cancellation into a Failure; on cancellation no finished banner is written.
            throw cancellation
        } catch (throwable: Throwable) {
            automationLogFile.appendLine("[CHILD SCRIPT FAILURE] script=$scriptName")
            automationLogFile.appendLine("message=${throwable.message ?: "Connected script execution failed."}")

            AutomationResult.Failure(
                message = throwable.message ?: "Connected script execution failed.",
                cause = throwable
            )
        }

        automationLogFile.appendLine("==================================================")
        automationLogFile.appendLine("CHILD SCRIPT FINISHED")
        automationLogFile.appendLine("SCRIPT: $scriptName")
        // Only the result's class name is logged, for example Failure when the catch branch ran.
        automationLogFile.appendLine("RESULT: ${result::class.java.simpleName}")
        automationLogFile.appendLine("==================================================")

        return result
    }
}
