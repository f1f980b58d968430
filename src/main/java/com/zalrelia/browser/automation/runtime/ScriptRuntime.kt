/*
 * Builds a runtime for one script directory and routes script runs, login and metadata queries
 * through it. initialize checks the directory, parses manifest.json, and wires the session,
 * authentication, variable, condition, action and command-reading objects around one shared
 * variable store. ScriptExecutionController then receives the fully wired reader and the
 * authentication manager. start, login, logout and most getters delegate to that controller, while
 * session and device queries go to the session manager. Every public method first calls
 * ensureInitialized, so wiring happens lazily on first use and runs to completion only once.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.manifest.ManifestParser
import com.zalrelia.browser.automation.manifest.ScriptManifest
import com.zalrelia.browser.automation.parser.ScriptDefinition
import com.zalrelia.browser.automation.storage.AutomationScriptLogFile
import java.io.File
import java.io.FileNotFoundException

class ScriptRuntime(
    val scriptDirectory: File,
    private val context: AutomationContext,
    private val scriptLoader: ScriptLoader,
    private val functionExecutor: FunctionExecutor,
    private val automationLogFile: AutomationScriptLogFile
) {

    /**
     * These fields are assigned only inside initialize, and reading one earlier throws
     * UninitializedPropertyAccessException. Every accessor therefore goes through
     * ensureInitialized.
     */
    private lateinit var loadedManifest: ScriptManifest
    private lateinit var sessionManager: ScriptSessionManager
    private lateinit var authenticationManager: ScriptAuthenticationManager
    private lateinit var commandReader: CommandReader
    private lateinit var executionController: ScriptExecutionController

    /**
     * Set true only as the last step of initialize. An exception at any earlier step leaves it
     * false, so the next call rebuilds every component from scratch.
     */
    private var initialized = false

    fun initialize() {
        // Later calls return at once and keep the first manifest and managers. A manifest changed
        // on disk afterwards is not reread.
        if (initialized) return

        // Runs before any parsing, so a bad path fails with an IllegalArgumentException naming its
        // absolute path.
        validateScriptDirectory()

        val manifestFile = File(scriptDirectory, MANIFEST_FILE_NAME)

        // Parsed before the authentication manager and controller are built, because both are
        // given values from it.
        loadedManifest = ManifestParser().parse(manifestFile)

        sessionManager = ScriptSessionManager(scriptDirectory)
        // Initialized before the authentication manager and action factory receive it, so neither
        // gets an unprepared session.
        sessionManager.initialize()

        authenticationManager =
            ScriptAuthenticationManager(
                manifest = loadedManifest,
                sessionManager = sessionManager
            )

        // The context's own store, so values actions write through the context are the ones
        // conditions and substitutions read.
        val variableStore = context.variables

        val variableResolver = VariableResolver(variableStore)

        val conditionEvaluator = ConditionEvaluator(variableResolver)

        val executionState =
            ExecutionState(
                context = context,
                variables = variableStore
            )

        val actionFactory =
            ActionFactory(
                scriptLoader = scriptLoader,
                sessionManager = sessionManager
            )

        // One VariableStore instance is shared by the context, ExecutionState and, through
        // VariableResolver, by CommandReader, so values stored during execution are the ones
        // conditions and substitutions read.
        commandReader =
            CommandReader(
                state = executionState,
                resolver = variableResolver,
                conditionEvaluator = conditionEvaluator,
                actionFactory = actionFactory,
                automationLogFile = automationLogFile
            )

        // The executor and registry are handed over here rather than through the constructor;
        // CommandReader is fully wired only after these calls. The executor is built around this
        // reader and state, and the factory gets the executor that sub-scripts run through.
        val functionRegistry = scriptLoader.functionRegistry
        commandReader.setFunctionExecutor(
            FunctionExecutor(functionRegistry, commandReader, executionState, variableResolver)
        )
        commandReader.setFunctionRegistry(functionRegistry)
        // The sub-script executor gets the same variable store, resolver, evaluator and factory as
        // the main reader. Sub-scripts therefore read and write the same variables.
        actionFactory.setScriptExecutor(
            ScriptExecutor(context, variableStore, variableResolver, conditionEvaluator, actionFactory, functionRegistry, automationLogFile)
        )

        // Built last because it needs the reader after both setter calls above. The script name is
        // copied from the manifest at this point.
        executionController =
            ScriptExecutionController(
                commandReader = commandReader,
                authenticationManager = authenticationManager,
                scriptName = loadedManifest.name
            )

        initialized = true
    }

    suspend fun start(
        script: ScriptDefinition
    ): ScriptExecutionController.ExecutionStartResult {
        // Because initialization is lazy, a missing directory or broken manifest first surfaces
        // from this call rather than from the constructor.
        ensureInitialized()

        return executionController.start(script)
    }

    @Throws(FileNotFoundException::class)
    suspend fun login(
        email: String,
        password: String
    ): ScriptExecutionController.LoginResult {
        ensureInitialized()

        return executionController.login(email, password)
    }

    fun logout() {
        ensureInitialized()

        executionController.logout()
    }

    fun isAuthenticated(): Boolean {
        ensureInitialized()

        return executionController.isAuthenticated()
    }

    fun getLoginEmail(): String? {
        ensureInitialized()

        return executionController.getLoginEmail()
    }

    fun getManifest(): ScriptManifest {
        ensureInitialized()

        return loadedManifest
    }

    fun getScriptName(): String {
        ensureInitialized()

        return loadedManifest.name
    }

    fun getScriptVersion(): String {
        ensureInitialized()

        return loadedManifest.version
    }

    fun getLoginUrl(): String? {
        ensureInitialized()

        return executionController.getLoginUrl()
    }

    fun getSignupUrl(): String? {
        ensureInitialized()

        return executionController.getSignupUrl()
    }

    fun getDeveloperName(): String? {
        ensureInitialized()

        return executionController.getDeveloperName()
    }

    fun getCompanyName(): String? {
        ensureInitialized()

        return executionController.getCompanyName()
    }

    fun getDeveloperWebsite(): String? {
        ensureInitialized()

        return executionController.getDeveloperWebsite()
    }

    /**
     * Session and device identifiers come straight from the session manager, not through the
     * controller.
     */
    fun getSessionId(): String? {
        ensureInitialized()

        return sessionManager.getSessionId()
    }

    fun getDeviceId(): String? {
        ensureInitialized()

        return sessionManager.getDeviceId()
    }

    fun getSessionParameters(): Map<String, String> {
        ensureInitialized()

        return sessionManager.getRequestParameters()
    }

    /**
     * Calls initialize only while the flag is false. A failed attempt is retried on the next
     * public call.
     */
    private fun ensureInitialized() {
        if (!initialized) {
            initialize()
        }
    }

    private fun validateScriptDirectory() {
        // Checked before isDirectory so the two messages differ. A path naming a regular file
        // passes this check but fails the next one.
        if (!scriptDirectory.exists()) {
            throw IllegalArgumentException(
                "Script directory does not exist: ${scriptDirectory.absolutePath}"
            )
        }

        if (!scriptDirectory.isDirectory) {
            throw IllegalArgumentException(
                "Script path is not a directory: ${scriptDirectory.absolutePath}"
            )
        }
    }

    companion object {
        /**
         * Joined to scriptDirectory in initialize, so the manifest must sit directly inside that
         * directory.
         */
        const val MANIFEST_FILE_NAME = "manifest.json"
    }
}
