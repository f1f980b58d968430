/*
 * Builds the object graph that runs automation scripts in one browser tab and returns every piece
 * in one RuntimeComponents value. One VariableStore is handed to the context, the execution state,
 * the resolver and the script executor, so they all share one set of variables. Some objects need
 * each other, so the order of construction matters: CommandReader is built before FunctionExecutor
 * and then gets the executor and the function registry through setters, and ActionFactory gets
 * ScriptExecutor the same way after it is built. The session manager is initialized in the script
 * directory before it is handed to actions and authentication.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.manifest.ScriptManifest
import com.zalrelia.browser.automation.parser.ScriptDefinition
import com.zalrelia.browser.automation.storage.AutomationScriptLogFile
import com.zalrelia.browser.browser.tab.BrowserTab
import java.io.File

class ScriptRuntimeFactory {

    /**
     * Holds every object built by one create call, so a caller can reach any of them; the objects
     * from one call share the same store, registries and session manager.
     */
    data class RuntimeComponents(
        val context: AutomationContext,
        val variables: VariableStore,
        val state: ExecutionState,
        val resolver: VariableResolver,
        val conditionEvaluator: ConditionEvaluator,
        val sessionManager: ScriptSessionManager,
        val scriptRegistry: ScriptRegistry,
        val functionRegistry: FunctionRegistry,
        val scriptLoader: ScriptLoader,
        val actionFactory: ActionFactory,
        val commandReader: CommandReader,
        val functionExecutor: FunctionExecutor,
        val scriptExecutor: ScriptExecutor,
        val authenticationManager: ScriptAuthenticationManager
    )

    /**
     * Each call builds a new graph that shares nothing with earlier calls; scriptDirectory holds
     * the session file, scriptDirectoryForSubScripts is given to ScriptLoader, and scriptParser
     * turns script text into a ScriptDefinition for it.
     */
    fun create(
        browserTab: BrowserTab,
        scriptDirectory: File,
        manifest: ScriptManifest,
        scriptDirectoryForSubScripts: File,
        scriptParser: (String) -> ScriptDefinition,
        automationLogFile: AutomationScriptLogFile
    ): RuntimeComponents {

        /**
         * This single instance is passed to the context, the state, the resolver and the script
         * executor, so variables written through one can be read through the others.
         */
        val variableStore = VariableStore()

        val context = AutomationContext(
            tab = browserTab,
            variables = variableStore
        )

        val state = ExecutionState(
            context = context,
            variables = variableStore
        )

        val resolver = VariableResolver(variableStore)
        val conditionEvaluator = ConditionEvaluator(resolver)

        val sessionManager = ScriptSessionManager(scriptDirectory)
        /**
         * Creates the directory and session.json if they are missing, or fills in blank ids in an
         * existing file, before the manager is passed to ActionFactory and
         * ScriptAuthenticationManager.
         */
        sessionManager.initialize()

        val scriptRegistry = ScriptRegistry()
        val functionRegistry = FunctionRegistry()

        val scriptLoader = ScriptLoader(
            scriptDirectory = scriptDirectoryForSubScripts,
            scriptRegistry = scriptRegistry,
            functionRegistry = functionRegistry,
            parser = scriptParser
        )

        val actionFactory = ActionFactory(
            scriptLoader = scriptLoader,
            sessionManager = sessionManager
        )

        val commandReader = CommandReader(
            state = state,
            resolver = resolver,
            conditionEvaluator = conditionEvaluator,
            actionFactory = actionFactory,
            automationLogFile = automationLogFile
        )

        val functionExecutor = FunctionExecutor(
            registry = functionRegistry,
            commandReader = commandReader,
            state = state,
            resolver = resolver
        )

        /**
         * CommandReader and FunctionExecutor refer to each other, so neither can take the other in
         * its constructor; the reader is built first and gets the executor and registry here, once
         * both exist.
         */
        commandReader.setFunctionExecutor(functionExecutor)
        commandReader.setFunctionRegistry(functionRegistry)

        val scriptExecutor = ScriptExecutor(
            context = context,
            variables = variableStore,
            resolver = resolver,
            conditionEvaluator = conditionEvaluator,
            actionFactory = actionFactory,
            functionRegistry = functionRegistry,
            automationLogFile = automationLogFile
        )

        /**
         * ScriptExecutor needs actionFactory in its constructor, so the factory can only receive
         * the executor after the executor is built.
         */
        actionFactory.setScriptExecutor(scriptExecutor)

        /**
         * Shares the session manager built above, so login state it reads or writes lives in the
         * same session.json.
         */
        val authenticationManager = ScriptAuthenticationManager(
            manifest = manifest,
            sessionManager = sessionManager
        )

        return RuntimeComponents(
            context = context,
            variables = variableStore,
            state = state,
            resolver = resolver,
            conditionEvaluator = conditionEvaluator,
            sessionManager = sessionManager,
            scriptRegistry = scriptRegistry,
            functionRegistry = functionRegistry,
            scriptLoader = scriptLoader,
            actionFactory = actionFactory,
            commandReader = commandReader,
            functionExecutor = functionExecutor,
            scriptExecutor = scriptExecutor,
            authenticationManager = authenticationManager
        )
    }
}
