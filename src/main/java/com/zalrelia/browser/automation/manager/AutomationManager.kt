/*
 * Keeps the registry of installed automation scripts and drives a single script run against a
 * browser tab. Scripts are loaded from the database and their on-disk manifests by initialize(),
 * which every install, import, enable, disable, uninstall and export call requires first. Changes
 * go to the database DAO and are then mirrored into the StateFlows that observers read. start()
 * marks the run as RUNNING at once, then builds the runtime and execution controller on an IO
 * coroutine. The run ends through finishRuntime() or stop(), and those two plus the two stale-run
 * checks in the coroutine decide which run owns the shared state.
 */
package com.zalrelia.browser.automation.manager

import android.content.Context
import android.view.Window
import com.zalrelia.browser.automation.Automation
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.database.AutomationScriptEntity
import com.zalrelia.browser.automation.devicecontrol.AutomationScreenController
import com.zalrelia.browser.automation.manifest.ManifestParser
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.parser.ScriptDefinitionParser
import com.zalrelia.browser.automation.runtime.ScriptDefinitionLoader
import com.zalrelia.browser.automation.runtime.ScriptExecutionController
import com.zalrelia.browser.automation.runtime.ScriptRuntimeFactory
import com.zalrelia.browser.automation.runtime.ScriptSessionManager
import com.zalrelia.browser.automation.storage.AutomationScriptLogDirectory
import com.zalrelia.browser.automation.storage.AutomationScriptPackageBuilder
import com.zalrelia.browser.automation.storage.AutomationScriptPackageInstallResult
import com.zalrelia.browser.automation.storage.AutomationScriptPackageInstaller
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import com.zalrelia.browser.browser.tab.BrowserTab
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Manages installed automation scripts.
 *
 * Only one script can be enabled and running at a time.
 */
object AutomationManager {

    /**
     * SupervisorJob keeps a failed run coroutine from cancelling the scope, so later start() calls
     * can still launch on it; work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Both lateinit fields are assigned only by initialize(); reading them earlier throws, which
     * is why the public entry points call ensureInitialized() first.
     */
    private lateinit var appContext: Context
    private lateinit var storage: AutomationScriptStorage

    /**
     * In-memory mirror of the database rows whose directory and manifest could be read; each
     * change replaces the whole list so collectors see a new value.
     */
    private val _installedScripts = MutableStateFlow<List<AutomationScript>>(emptyList())
    val installedScripts: StateFlow<List<AutomationScript>> = _installedScripts.asStateFlow()

    /**
     * At most one script is enabled, by the rules enable() keeps; initialize() takes the first
     * flagged row if the database holds several.
     */
    private val _enabledScript = MutableStateFlow<AutomationScript?>(null)
    val enabledScript: StateFlow<AutomationScript?> = _enabledScript.asStateFlow()

    /**
     * Non-null from start() until finishRuntime() or stop(); uninstall, disable, logout and
     * importPackage refuse to act while a script runs.
     */
    private val _runningScript = MutableStateFlow<AutomationScript?>(null)
    val runningScript: StateFlow<AutomationScript?> = _runningScript.asStateFlow()

    /**
     * RUNNING and LOGIN_REQUIRED both count as running for isRunning(); STOPPED stays until
     * reset() or the next start().
     */
    private val _state = MutableStateFlow(AutomationManagerState.IDLE)
    val state: StateFlow<AutomationManagerState> = _state.asStateFlow()

    /**
     * Cleared to null when a run starts, then set to the run's start, resume or failure result.
     */
    private val _executionResult = MutableStateFlow<ScriptExecutionController.ExecutionStartResult?>(null)
    val executionResult: StateFlow<ScriptExecutionController.ExecutionStartResult?> =
        _executionResult.asStateFlow()

    /**
     * Assigned from the run coroutine once the runtime exists, so it can still be null for a short
     * time after start() returns true; resumeAfterLogin() depends on it.
     */
    var activeExecutionController: ScriptExecutionController? = null
        private set

    /**
     * Present only while a window is registered; every use is null-safe, so runs still work
     * without a window.
     */
    private var screenController: AutomationScreenController? = null
    private var activeRuntime: ScriptRuntimeFactory.RuntimeComponents? = null
    private var activeAutomation: Automation? = null
    /**
     * Read by isAutomationTab() so callers can tell which tab the current run is driving.
     */
    private var activeAutomationTabId: String? = null

    /**
     * Replaces any earlier controller without calling disableAutomationMode on it.
     */
    fun registerScreenWindow(window: Window) {
        screenController = AutomationScreenController(window)
    }

    /**
     * Leaves automation mode before dropping the controller, so the window is not left in that
     * mode.
     */
    fun unregisterScreenWindow() {
        screenController?.disableAutomationMode()
        screenController = null
    }

    /**
     * Set last in initialize(), so if loading throws, the flag stays false and the next call loads
     * again.
     */
    private var initialized = false

    /**
     * Repeat calls return at once, so the context from the first call is the one kept.
     */
    suspend fun initialize(context: Context) {
        if (initialized) return
        appContext = context.applicationContext
        storage = AutomationScriptStorage(appContext)

        val entities = AutomationDatabaseProvider.dao(appContext).getAll()

        // A row whose directory or manifest cannot be read is left out of the list, but its
        // database row is kept.
        val scripts = entities.mapNotNull { entity ->
            val directory = storage.getDirectory(entity.scriptId) ?: return@mapNotNull null
            val manifest = storage.readManifest(directory) ?: return@mapNotNull null
            AutomationScript.fromManifest(manifest, directory, entity.enabled)
        }

        _installedScripts.value = scripts
        // Example: rows A(enabled), B(disabled), C(enabled) give enabledScript A, while C still
        // reports enabled in the list.
        _enabledScript.value = scripts.firstOrNull { it.enabled }
        // Any run-related state is cleared, because a run cannot survive a fresh load.
        _runningScript.value = null
        activeAutomation = null
        activeRuntime = null
        activeExecutionController = null
        activeAutomationTabId = null
        _executionResult.value = null
        _state.value = AutomationManagerState.IDLE
        initialized = true
    }

    /**
     * The package is unpacked under scriptsRoot, its manifest is re-read, and the script is
     * registered as disabled; every failure after unpacking tries to remove the unpacked
     * directory.
     */
    suspend fun installPackage(packageFile: File): AutomationScriptPackageInstallResult {
        ensureInitialized()

        val installResult = AutomationScriptPackageInstaller.install(
            packageFile = packageFile,
            scriptsRoot = storage.scriptsRoot
        )

        // The installer's own result, errors included, is returned unchanged.
        if (!installResult.success) return installResult

        val directory = installResult.directory
            ?: return AutomationScriptPackageInstallResult(
                success = false,
                scriptName = installResult.scriptName,
                scriptId = installResult.scriptId,
                errors = listOf("Package installed but installed directory is missing.")
            )

        // The script model is built from the manifest read back from disk, not from the installer
        // result.
        val manifest = storage.readManifest(directory)
        if (manifest == null) {
            directory.delete()
            return AutomationScriptPackageInstallResult(
                success = false,
                scriptName = installResult.scriptName,
                scriptId = installResult.scriptId,
                errors = listOf("Installed package has an invalid or unreadable manifest.")
            )
        }

        val script = AutomationScript.fromManifest(
            manifest = manifest,
            directory = directory,
            enabled = false
        )

        // install() returns false when the id already exists, so installing a package whose id is
        // already registered fails here.
        val registered = install(script)

        if (!registered) {
            directory.delete()
            return AutomationScriptPackageInstallResult(
                success = false,
                scriptName = script.name,
                scriptId = script.id,
                errors = listOf("Package was installed but could not be registered with AutomationManager.")
            )
        }

        // On success, name and id come from the manifest on disk, which can differ from what the
        // installer reported.
        return installResult.copy(
            success = true,
            directory = directory,
            scriptName = script.name,
            scriptId = script.id
        )
    }

    /**
     * Registers an already-built script: database row first, then the in-memory list, both with
     * enabled forced to false.
     */
    suspend fun install(script: AutomationScript): Boolean {
        ensureInitialized()
        val dao = AutomationDatabaseProvider.dao(appContext)

        // Duplicate ids are refused, so the database and list never hold two entries with one id.
        if (dao.exists(script.id)) return false

        val now = System.currentTimeMillis()
        dao.insert(
            AutomationScriptEntity(
                scriptId = script.id,
                name = script.name,
                version = script.version,
                author = script.author,
                source = script.source,
                enabled = false,
                installedAt = now,
                updatedAt = now
            )
        )

        // The caller's enabled flag is overridden so the list matches the row just written.
        val registeredScript = script.withEnabled(false)

        _installedScripts.value = _installedScripts.value + registeredScript
        return true
    }

    /**
     * Unlike installPackage(), an import whose id is already registered updates that entry in
     * place, keeping its enabled flag and installedAt; it is refused outright while any script
     * runs.
     */
    suspend fun importPackage(packageFile: File): AutomationScriptPackageInstallResult {
        ensureInitialized()

        if (_runningScript.value != null) {
            return AutomationScriptPackageInstallResult(
                success = false,
                errors = listOf("Cannot import a package while automation is running.")
            )
        }

        val dao = AutomationDatabaseProvider.dao(appContext)

        val installResult = AutomationScriptPackageInstaller.importPackage(
            packageFile = packageFile,
            scriptsRoot = storage.scriptsRoot
        )

        if (!installResult.success) return installResult

        val directory = installResult.directory
            ?: return AutomationScriptPackageInstallResult(
                success = false,
                scriptName = installResult.scriptName,
                scriptId = installResult.scriptId,
                errors = listOf("Package was imported but installed directory is missing.")
            )

        val manifest = storage.readManifest(directory)
        if (manifest == null) {
            directory.delete()
            return AutomationScriptPackageInstallResult(
                success = false,
                scriptName = installResult.scriptName,
                scriptId = installResult.scriptId,
                errors = listOf("Imported package has an invalid or unreadable manifest.")
            )
        }

        val importedScript = AutomationScript.fromManifest(
            manifest = manifest,
            directory = directory,
            enabled = false
        )

        // This lookup decides between adding a new entry and updating the existing one.
        val existingEntity = dao.findById(importedScript.id)

        if (existingEntity == null) {
            val now = System.currentTimeMillis()
            // A new import is stored as IMPORTED and disabled, the same as a fresh install.
            dao.insert(
                AutomationScriptEntity(
                    scriptId = importedScript.id,
                    name = importedScript.name,
                    version = importedScript.version,
                    author = importedScript.author,
                    source = ScriptSource.IMPORTED,
                    enabled = false,
                    installedAt = now,
                    updatedAt = now
                )
            )

            _installedScripts.value = _installedScripts.value +
                importedScript.withEnabled(false)
        } else {
            // Example: re-importing B while B is enabled keeps B enabled and also refreshes
            // enabledScript with the new manifest data.
            val wasEnabled = existingEntity.enabled

            dao.update(
                existingEntity.copy(
                    name = importedScript.name,
                    version = importedScript.version,
                    author = importedScript.author,
                    source = ScriptSource.IMPORTED,
                    enabled = wasEnabled,
                    installedAt = existingEntity.installedAt,
                    updatedAt = System.currentTimeMillis()
                )
            )

            val registeredScript = importedScript.withEnabled(wasEnabled)

            // The entry is replaced in its current position, so list order does not change.
            _installedScripts.value = _installedScripts.value.map {
                if (it.id == registeredScript.id) registeredScript else it
            }

            if (wasEnabled) {
                _enabledScript.value = registeredScript
            }
        }

        return installResult.copy(
            success = true,
            directory = directory,
            scriptName = importedScript.name,
            scriptId = importedScript.id
        )
    }

    /**
     * Refused while the script is running or when it is not in the list; returns false in both
     * cases without touching storage.
     */
    suspend fun uninstall(scriptId: String): Boolean {
        ensureInitialized()
        if (_runningScript.value?.id == scriptId) return false
        val target = _installedScripts.value.find { it.id == scriptId } ?: return false

        // The database row goes first, then the directory, then the in-memory state.
        AutomationDatabaseProvider.dao(appContext).deleteById(scriptId)
        storage.getDirectory(scriptId)?.delete()

        _installedScripts.value = _installedScripts.value.filter { it.id != scriptId }
        // Clears the enabled selection only when the removed script was the enabled one.
        if (_enabledScript.value?.id == scriptId) _enabledScript.value = null
        return true
    }

    /**
     * False whenever no run is active, because the stored tab id is then null.
     */
    fun isAutomationTab(tabId: String): Boolean =
        activeAutomationTabId == tabId

    /**
     * Refused while a run is active so the running script and enabledScript cannot diverge.
     */
    suspend fun enable(scriptId: String): Boolean {
        ensureInitialized()

        if (isRunning()) return false

        val target = _installedScripts.value.find { it.id == scriptId } ?: return false
        val dao = AutomationDatabaseProvider.dao(appContext)
        // disableAll runs before setEnabled so the target ends up the only enabled row.
        dao.disableAll()

        val now = System.currentTimeMillis()
        dao.setEnabled(scriptId, enabled = true, updatedAt = now)

        // Example: A, B(enabled) and C become A(false), B(false) and C(true) after enable("C"),
        // and enabledScript becomes C.
        _installedScripts.value = _installedScripts.value.map {
            if (it.id == scriptId) it.withEnabled(true) else it.withEnabled(false)
        }
        _enabledScript.value = _installedScripts.value.find { it.id == scriptId }
        return true
    }

    /**
     * Succeeds only for the currently enabled script, and only when that script is not running.
     */
    suspend fun disable(scriptId: String): Boolean {
        ensureInitialized()
        if (_runningScript.value?.id == scriptId) return false
        if (_enabledScript.value?.id != scriptId) return false

        AutomationDatabaseProvider.dao(appContext).setEnabled(
            scriptId = scriptId,
            enabled = false,
            updatedAt = System.currentTimeMillis()
        )

        _installedScripts.value = _installedScripts.value.map {
            if (it.id == scriptId) it.withEnabled(false) else it
        }
        _enabledScript.value = null
        return true
    }

    /**
     * Returns true once the run is marked RUNNING; loading, runtime creation and execution happen
     * later on the scope, and their outcome arrives through executionResult and state.
     */
    fun start(tab: BrowserTab): Boolean {
        android.util.Log.d("PBX_AUTOMATION", "START requested for tab=${tab.id}")
        // isRunning() also covers LOGIN_REQUIRED, so a run waiting for login blocks a new start.
        if (isRunning()) {
            return false
        }
        // Only the enabled script can be started; nothing is chosen from the installed list.
        val script = _enabledScript.value ?: run {
            android.util.Log.d("PBX_AUTOMATION", "START failed: no enabled script")
            return false
        }
        android.util.Log.d("PBX_AUTOMATION", "Enabled script: ${script.id}")

        // An invalid package stops the start before any state changes or a log file is created.
        val validationResult = script.isValid()
        android.util.Log.d("PBX_AUTOMATION", "Script validation result: $validationResult")
        if (!validationResult) {
            android.util.Log.e("PBX_AUTOMATION", "START stopped: script package is invalid")
            return false
        }
        android.util.Log.d("PBX_AUTOMATION", "Script validation passed")

        android.util.Log.d("PBX_AUTOMATION", "Creating Automation instance")
        // Each run gets a new log file in the script's directory, which is also passed to the
        // runtime.
        val runLog = AutomationScriptLogDirectory(script.directory).createRunLog()

        runLog.appendLine("==================================================")
        runLog.appendLine("AUTOMATION RUN STARTED")
        runLog.appendLine("SCRIPT: ${script.name}")
        runLog.appendLine("SCRIPT ID: ${script.id}")
        runLog.appendLine("TAB ID: ${tab.id}")
        runLog.appendLine("==================================================")

        // This instance marks which run owns the shared state; the coroutine compares it by
        // identity to detect a stop or a newer run.
        val automation = Automation.forTab(tab)
        activeAutomation = automation
        android.util.Log.d("PBX_AUTOMATION", "Automation instance created")
        _runningScript.value = script
        activeAutomationTabId = tab.id
        _state.value = AutomationManagerState.RUNNING
        android.util.Log.d("PBX_AUTOMATION", "AutomationManager state set to RUNNING")
        _executionResult.value = null
        screenController?.enableAutomationMode()
        android.util.Log.d("PBX_AUTOMATION", "AutomationManager state set to RUNNING")

        // The manifest is parsed again from disk here, not taken from the stored script model.
        scope.launch {
            android.util.Log.d("PBX_AUTOMATION", "Automation runtime coroutine started")
            try {
                android.util.Log.d("PBX_AUTOMATION", "STEP 1: Starting ManifestParser")
                val manifest = ManifestParser().parse(script.manifestFile)
                android.util.Log.d("PBX_AUTOMATION", "STEP 1: ManifestParser completed")
                android.util.Log.d("PBX_AUTOMATION", "STEP 2: Starting ScriptDefinitionLoader")
                val definition = ScriptDefinitionLoader().load(script)
                android.util.Log.d("PBX_AUTOMATION", "STEP 2: ScriptDefinitionLoader completed")
                android.util.Log.d("PBX_AUTOMATION", "STEP 3: Starting ScriptRuntimeFactory")

                val runtime = ScriptRuntimeFactory().create(
                    browserTab = tab,
                    scriptDirectory = script.directory.root,
                    manifest = manifest,
                    scriptDirectoryForSubScripts = script.directory.scripts,
                    scriptParser = ScriptDefinitionParser::parse,
                    automationLogFile = runLog
                )
                android.util.Log.d("PBX_AUTOMATION", "STEP 3: ScriptRuntimeFactory completed")
                // These are stored only once the coroutine reaches them. A stop() in the meantime
                // has ended this run, so nothing is stored and the script does not run.
                if (activeAutomation !== automation) return@launch
                activeRuntime = runtime
                android.util.Log.d("PBX_AUTOMATION", "Runtime stored in activeRuntime")

                android.util.Log.d("PBX_AUTOMATION", "STEP 4: Creating ScriptExecutionController")
                val controller = ScriptExecutionController(
                    commandReader = runtime.commandReader,
                    authenticationManager = runtime.authenticationManager,
                    scriptName = manifest.name
                )

                // Published only after the first stale-run check has passed, so resumeAfterLogin()
                // cannot reach a controller from a run that was stopped.
                activeExecutionController = controller
                android.util.Log.d("PBX_AUTOMATION", "STEP 4: ScriptExecutionController created")
                android.util.Log.d("PBX_AUTOMATION", "STEP 5: Starting ScriptExecutionController")
                // The run may suspend here for the whole script execution.
                val result = controller.start(definition)
                android.util.Log.d("PBX_AUTOMATION", "STEP 5: Controller start result: $result")
                // A run started after a stop() owns the state now, so this one leaves it alone.
                if (activeAutomation != null && activeAutomation !== automation) return@launch
                _executionResult.value = result

                // A login request keeps all run state in place, so resumeAfterLogin() can continue
                // with the same controller.
                if (result is ScriptExecutionController.ExecutionStartResult.LoginRequired) {
                    android.util.Log.d("PBX_AUTOMATION", "Automation requires login")
                    _state.value = AutomationManagerState.LOGIN_REQUIRED
                    return@launch
                }
                android.util.Log.d("PBX_AUTOMATION", "Automation execution finished")
                // Any other result ends the run and clears the active fields.
                finishRuntime(result)
            } catch (error: Throwable) {
                android.util.Log.e("PBX_AUTOMATION", "AUTOMATION RUNTIME ERROR", error)
                // The same ownership check as in the try block keeps an error from an old run from
                // ending a newer one.
                if (activeAutomation != null && activeAutomation !== automation) return@launch
                val failure = ScriptExecutionController.ExecutionStartResult.Failure(
                    message = error.message ?: "Unable to start automation."
                )
                _executionResult.value = failure
                finishRuntime(failure)
            }
        }

        return true
    }

    /**
     * Continues a run that stopped in LOGIN_REQUIRED; without a stored controller it returns a
     * Failure and changes no state.
     */
    suspend fun resumeAfterLogin(): ScriptExecutionController.ExecutionStartResult {
        val controller = activeExecutionController
            ?: return ScriptExecutionController.ExecutionStartResult.Failure(
                "No active automation controller."
            )

        val result = controller.resumeAfterLogin()
        _executionResult.value = result

        // Another login request keeps the run waiting; any other result ends it through
        // finishRuntime().
        if (result is ScriptExecutionController.ExecutionStartResult.LoginRequired) {
            _state.value = AutomationManagerState.LOGIN_REQUIRED
        } else {
            finishRuntime(result)
        }
        return result
    }

    /**
     * Looks up the login state in the script's root directory; unknown ids count as not logged in.
     */
    fun isLoggedIn(scriptId: String): Boolean {
        val script = _installedScripts.value.find { it.id == scriptId } ?: return false
        return ScriptSessionManager(script.directory.root).isLoggedIn()
    }

    /**
     * Returns false for an unknown id, for the running script and when there is no session to end;
     * true only after logout() was called.
     */
    fun logout(scriptId: String): Boolean {
        val script = _installedScripts.value.find { it.id == scriptId } ?: return false

        // The currently running script cannot be logged out.
        if (_runningScript.value?.id == scriptId) return false

        val sessionManager = ScriptSessionManager(script.directory.root)

        if (!sessionManager.isLoggedIn()) return false

        sessionManager.logout()
        return true
    }

    /**
     * Returns false when nothing runs; otherwise asks the runtime to stop and clears the run state
     * at once.
     */
    fun stop(): Boolean {
        if (!isRunning()) return false
        // The runtime can still be null if the coroutine has not stored it yet, in which case only
        // the ownership check stops that run.
        activeRuntime?.state?.requestStop()
        activeExecutionController = null
        activeRuntime = null
        activeAutomationTabId = null
        activeAutomation = null
        _runningScript.value = null
        // STOPPED is set directly; executionResult keeps whatever value it had.
        _state.value = AutomationManagerState.STOPPED
        screenController?.disableAutomationMode()
        return true
    }

    /**
     * Returns the manager to IDLE after a finished or stopped run; it does nothing while a run is
     * active.
     */
    fun reset() {
        if (isRunning()) return
        _state.value = AutomationManagerState.IDLE
        _executionResult.value = null
    }

    fun enabledScriptValue(): AutomationScript? =
        _enabledScript.value

    fun runningScriptValue(): AutomationScript? =
        _runningScript.value

    /**
     * True for RUNNING and LOGIN_REQUIRED; IDLE and STOPPED both count as not running.
     */
    fun isRunning(): Boolean =
        _state.value == AutomationManagerState.RUNNING ||
            _state.value == AutomationManagerState.LOGIN_REQUIRED

    fun hasEnabledScript(): Boolean =
        _enabledScript.value != null

    fun getActiveAutomation(): Automation? =
        activeAutomation

    /**
     * Records the result and clears every run field, leaving the state STOPPED and automation mode
     * off.
     */
    internal fun finishRuntime(
        result: ScriptExecutionController.ExecutionStartResult
    ) {
        _executionResult.value = result
        activeAutomationTabId = null
        activeExecutionController = null
        activeRuntime = null
        activeAutomation = null
        _runningScript.value = null
        _state.value = AutomationManagerState.STOPPED
        screenController?.disableAutomationMode()
    }

    /**
     * check() throws IllegalStateException with this message when initialize() has not completed.
     */
    private fun ensureInitialized() {
        check(initialized) {
            "AutomationManager is not initialized. Call initialize(context) first."
        }
    }

    /**
     * Unknown ids and invalid packages produce a failed BuildResult instead of an exception;
     * IOException can still come from the build step.
     */
    @Throws(IOException::class)
    suspend fun exportPackage(
        scriptId: String,
        outputFile: File
    ): AutomationScriptPackageBuilder.BuildResult {
        ensureInitialized()

        val script = _installedScripts.value.find { it.id == scriptId }
            ?: return AutomationScriptPackageBuilder.BuildResult(
                success = false,
                errors = listOf("Automation script is not installed: $scriptId")
            )

        if (!script.isValid()) {
            return AutomationScriptPackageBuilder.BuildResult(
                success = false,
                errors = listOf("Automation package is invalid: $scriptId")
            )
        }

        // The archive is built from the script's installed directory.
        return AutomationScriptPackageBuilder.build(
            sourceDirectory = script.directory,
            outputFile = outputFile
        )
    }
}
