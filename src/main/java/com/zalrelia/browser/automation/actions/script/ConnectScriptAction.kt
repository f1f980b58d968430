/*
 * Connects a named script by loading it through ScriptLoader, running it with ScriptExecutor and
 * turning the outcome into one AutomationResult. loadIfNeeded yields one of three cases: a fresh
 * load and an already loaded script are both executed, while a load failure is returned at once. A
 * successful run becomes a map with the script's name, its command count and the executor's data.
 * An executor failure is rewrapped with the script name, and its cause is kept.
 */
package com.zalrelia.browser.automation.actions.script

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.automation.runtime.ScriptExecutor
import com.zalrelia.browser.automation.runtime.ScriptLoader
import kotlinx.coroutines.CancellationException

class ConnectScriptAction(
    private val scriptName: String,
    private val scriptLoader: ScriptLoader,
    private val scriptExecutor: ScriptExecutor
) : AutomationAction {

    override suspend fun execute(context: AutomationContext): AutomationResult {
        try {
            // A blank name fails before the loader is called.
            if (scriptName.isBlank()) {
                return AutomationResult.Failure(
                    message = "Script name cannot be empty."
                )
            }

            // The when covers all three LoadResult cases, so its value is returned directly.
            return when (val loadResult = scriptLoader.loadIfNeeded(scriptName)) {
                is ScriptLoader.LoadResult.Success -> {
                    val executeResult = scriptExecutor.execute(
                        script = loadResult.script,
                        scriptName = loadResult.scriptName
                    )

                    when (executeResult) {
                        is AutomationResult.Success -> {
                            // The result keys differ by case: a fresh load reports function_names,
                            // while an already loaded script reports already_loaded in its place.
                            AutomationResult.Success(
                                data = mapOf(
                                    "script_name" to loadResult.scriptName,
                                    "command_count" to loadResult.commandCount,
                                    "function_names" to loadResult.functionNames,
                                    "executed" to true,
                                    "result" to executeResult.data
                                )
                            )
                        }

                        is AutomationResult.Failure -> {
                            AutomationResult.Failure(
                                message = "Connected script '${loadResult.scriptName}' failed: ${executeResult.message}",
                                cause = executeResult.cause
                            )
                        }

                        // Running is passed through unchanged rather than being counted as success
                        // or failure.
                        AutomationResult.Running -> AutomationResult.Running
                    }
                }

                is ScriptLoader.LoadResult.AlreadyLoaded -> {
                    // A script that is already loaded is still executed again.
                    val executeResult = scriptExecutor.execute(
                        script = loadResult.script,
                        scriptName = loadResult.scriptName
                    )

                    when (executeResult) {
                        is AutomationResult.Success -> {
                            AutomationResult.Success(
                                data = mapOf(
                                    "script_name" to loadResult.scriptName,
                                    "command_count" to loadResult.commandCount,
                                    "already_loaded" to true,
                                    "executed" to true,
                                    "result" to executeResult.data
                                )
                            )
                        }

                        is AutomationResult.Failure -> {
                            AutomationResult.Failure(
                                message = "Connected script '${loadResult.scriptName}' failed: ${executeResult.message}",
                                cause = executeResult.cause
                            )
                        }

                        AutomationResult.Running -> AutomationResult.Running
                    }
                }

                is ScriptLoader.LoadResult.Failure -> {
                    // The message names scriptName as it was requested, not a name returned by the
                    // loader.
                    AutomationResult.Failure(
                        message = "Failed to connect script '$scriptName': ${loadResult.message}",
                        cause = loadResult.cause
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown before the Throwable catch below. Otherwise that catch
            // would turn a cancelled coroutine into a Failure result and keep it from stopping.
            throw cancellation
        } catch (throwable: Throwable) {
            // Any other exception from the loader or executor becomes Failure. If the exception
            // has no message, the fallback text names the script.
            return AutomationResult.Failure(
                message = throwable.message ?: "Connect script action failed: $scriptName",
                cause = throwable
            )
        }
    }
}
