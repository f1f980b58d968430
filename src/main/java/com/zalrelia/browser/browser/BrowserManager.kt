package com.zalrelia.browser.browser

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.storage.AutomationScriptPackageInstallResult
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import com.zalrelia.browser.browser.accountsession.AccountAuthenticationController
import com.zalrelia.browser.browser.accountsession.AccountAuthenticationMode
import com.zalrelia.browser.browser.accountsession.AccountAuthenticationState
import com.zalrelia.browser.browser.accountsession.AccountSessionApiImpl
import com.zalrelia.browser.browser.accountsession.AccountSessionManager
import com.zalrelia.browser.browser.accountsession.AccountSessionResult
import com.zalrelia.browser.browser.accountsession.AccountSessionState
import com.zalrelia.browser.browser.accountsession.DeviceAuthenticationInput
import com.zalrelia.browser.browser.data.BrowserHistoryManager
import com.zalrelia.browser.browser.devicesession.DeviceIdentity
import com.zalrelia.browser.browser.devicesession.DeviceSessionApiImpl
import com.zalrelia.browser.browser.devicesession.DeviceSessionManager
import com.zalrelia.browser.browser.devicesession.DeviceSessionResult
import com.zalrelia.browser.browser.devicesession.DeviceSessionState
import com.zalrelia.browser.browser.devicesession.PBXAccount
import com.zalrelia.browser.browser.engine.AndroidBrowserEngine
import com.zalrelia.browser.browser.engine.BrowserEngine
import com.zalrelia.browser.browser.events.BrowserEvent
import com.zalrelia.browser.browser.events.BrowserEventDispatcher
import com.zalrelia.browser.browser.events.BrowserEventListener
import com.zalrelia.browser.browser.events.BrowserEventType
import com.zalrelia.browser.browser.models.BrowserDownloadInfo
import com.zalrelia.browser.browser.models.BrowserFileChooserRequest
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPage
import com.zalrelia.browser.browser.pages.BrowserPageManager
import com.zalrelia.browser.browser.pages.internal.history.BrowserHistoryItem
import com.zalrelia.browser.browser.session.BrowserRuntime
import com.zalrelia.browser.browser.session.BrowserSession
import com.zalrelia.browser.browser.state.BrowserLoadingState
import com.zalrelia.browser.browser.state.BrowserNavigationState
import com.zalrelia.browser.browser.state.BrowserState
import com.zalrelia.browser.browser.tab.BrowserTab
import com.zalrelia.browser.browser.tab.TabManager
import com.zalrelia.browser.browser.update.BrowserUpdateInstaller
import com.zalrelia.browser.browser.update.BrowserUpdateManager
import com.zalrelia.browser.browser.update.BrowserUpdateRepository
import com.zalrelia.browser.browser.update.BrowserUpdateState
import com.zalrelia.browser.ui.components.addressbar.AddressBarEvent
import com.zalrelia.browser.ui.components.addressbar.AddressBarMode
import com.zalrelia.browser.ui.components.addressbar.AddressBarState
import com.zalrelia.browser.ui.components.tabs.BrowserTabEvent
import com.zalrelia.browser.ui.components.tabs.BrowserTabUiState
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbarEvent
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbarState
import com.zalrelia.browser.ui.components.toolbar.ToolbarMode
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A Kotlin object, so there is one instance per process and every caller sees the same tabs,
 * managers and flows; it is added as an event listener in initialize and removed in shutdown.
 */
object BrowserManager : BrowserEventListener {

    /**
     * Single engine shared by all tabs; each call is given the target WebView, so the engine
     * itself holds no tab choice.
     */
    private val engine: BrowserEngine =
        AndroidBrowserEngine()

    /**
     * Alias for the TabManager singleton; tab creation, lookup, switching and closing all go
     * through it.
     */
    private val tabManager =
        TabManager

    /**
     * Holds at most one open file chooser request for the UI; handleFileChooser replaces it and
     * completeFileChooser sets it back to null.
     */
    private val _fileChooserRequest =
        MutableStateFlow<BrowserFileChooserRequest?>(null)
    private val fileChooserRequest: StateFlow<BrowserFileChooserRequest?> =
        _fileChooserRequest.asStateFlow()
    /**
     * Built when the object is first touched, before initialize; initialize starts its update
     * check, and its state is exposed as browserUpdateState.
     */
    private val browserUpdateManager =
        BrowserUpdateManager(BrowserUpdateRepository())
    private val browserUpdateState: StateFlow<BrowserUpdateState> =
        browserUpdateManager.state
    /**
     * Stays null until initialize supplies a Context, so installBrowserUpdate does nothing before
     * then.
     */
    private var browserUpdateInstaller: BrowserUpdateInstaller? =
        null
    /**
     * These three managers are null until initialize, so the getters below return null before it
     * runs.
     */
    private var accountSessionManager: AccountSessionManager? = null
    private var deviceSessionManager: DeviceSessionManager? = null
    private var historyManager: BrowserHistoryManager? = null

    /**
     * Read-only view of _accountAuthenticationState; the value changes only when a method of this
     * object copies the controller's state into it after calling the controller.
     */
    fun getAccountAuthenticationState(): StateFlow<AccountAuthenticationState> = accountAuthenticationState
    fun getAccountSessionState(): AccountSessionState? = accountSessionManager?.state
    fun getAccountSessionManagerInstance(): AccountSessionManager? = accountSessionManager
    fun getDeviceIdentity(): DeviceIdentity? = deviceSessionManager?.getIdentity()
    fun getDeviceSessionState(): DeviceSessionState? = deviceSessionManager?.state
    fun getFileChooserRequest() = fileChooserRequest
    fun getBrowserUpdateManager()= browserUpdateManager
    fun getBrowserUpdateState() = browserUpdateState
    fun getAccountAuthenticationControllerInstance(): AccountAuthenticationController? =  accountAuthenticationController
    /**
     * isTrustedPbxDownload lowercases the URI host and needs an exact match with one entry here; a
     * subdomain of a listed host does not match.
     */
    private val TRUSTED_PBX_DOWNLOAD_HOSTS = setOf(
        "market.shop.example",
        "marketplace.shop.example",
        "browser.shop.example"
    )
    private var pendingFileChooserRequest: BrowserFileChooserRequest? = null
    // ── ENGINE ──────────────────────────────────────────────

    fun getEngine(): BrowserEngine = engine

    fun getTabManager(): TabManager = tabManager

    // ── ACTIVE TAB ─────────────────────────────────────────

    fun getActiveTab(): BrowserTab? {
        // Every active-tab accessor below starts from this lookup, so they all follow TabManager's
        // current selection.
        return tabManager.activeTab()
    }

    fun getActiveSession(): BrowserSession? {
        return getActiveTab()?.session
    }

    fun getRuntime(): BrowserRuntime? {
        return getActiveSession()?.runtime
    }

    // ── STATE STORES ───────────────────────────────────────

    fun getToolbar(): BrowserToolbarState {
        // With no active tab, a fresh default state is built on each call; it is attached to no
        // tab, so changes to it are not kept.
        return getActiveTab()?.toolbar ?: BrowserToolbarState()
    }

    fun getNavigation(): BrowserNavigationState {
        return getActiveTab()?.navigation ?: BrowserNavigationState()
    }

    fun getAddressBar(): AddressBarState {
        // Built on getToolbar, so it gets the same default when no tab is active.
        return getToolbar().addressBarState
    }

    fun getState(): BrowserState {
        // BrowserState lives on the tab's session, while toolbar, navigation and loading state
        // live on the tab itself.
        return getActiveSession()?.state ?: BrowserState()
    }

    fun getLoading(): BrowserLoadingState {
        return getActiveTab()?.loading ?: BrowserLoadingState()
    }

    // ── WEBVIEW ────────────────────────────────────────────

    fun activeWebView(): WebView? {
        // Null when no tab is active or when the active runtime has not created its WebView yet.
        return getRuntime()?.currentWebView()
    }

    // ── INITIALIZATION ──────────────────────────────────────────────────────
    private var applicationContext: Context? = null
    /**
     * Built in initialize from both session managers; it decides the authentication mode, and this
     * object republishes its state.
     */
    private var accountAuthenticationController: AccountAuthenticationController? = null
    /**
     * Backing flow for the authentication UI; every write copies controller state, either returned
     * by a controller call or read from controller.state afterwards.
     */
    private val _accountAuthenticationState =
        MutableStateFlow(AccountAuthenticationState())

    private val accountAuthenticationState: StateFlow<AccountAuthenticationState> =
        _accountAuthenticationState.asStateFlow()
    /**
     * Needs a device identity and a controller; if either is missing the call logs and returns,
     * and the published state keeps its old value. In AUTOMATIC_LOGIN mode it logs in and
     * publishes the new state; in any other mode it publishes the current state unchanged, so the
     * UI can show the screen that mode needs.
     */
    suspend fun startAccountAuthentication() {
        Log.d(
            "PBX_ACCOUNT_AUTH",
            "startAccountAuthentication()"
        )


        val deviceIdentity = getDeviceIdentity()

        if (deviceIdentity == null) {
            Log.e(
                "PBX_ACCOUNT_AUTH",
                "Device identity unavailable"
            )
            return
        }


        val controller =getAccountAuthenticationControllerInstance()
            ?: run {
                Log.e(
                    "PBX_ACCOUNT_AUTH",
                    "AccountAuthenticationController unavailable"
                )
                return
            }


        // The state is read once to choose the branch; the automatic branch reads controller.state
        // again after the login, because the login changes it.
        val authenticationState =controller.state

        Log.d(
            "PBX_ACCOUNT_AUTH",
            "Current authentication mode = " + authenticationState.mode
        )


        when (authenticationState.mode) {

            AccountAuthenticationMode.AUTOMATIC_LOGIN -> {
                Log.d(
                    "PBX_ACCOUNT_AUTH",
                    "Automatic login authorized"
                )

                // The login runs on the IO dispatcher while this coroutine suspends; its return
                // value is dropped, and only the controller's state afterwards is published.
                withContext(Dispatchers.IO) {
                    controller.automaticLogin(deviceIdentity)
                }

                _accountAuthenticationState.value =controller.state

                Log.d(
                    "PBX_ACCOUNT_AUTH",
                    "Automatic login completed. New mode = " + controller.state.mode
                )
            }


            else -> {

                _accountAuthenticationState.value = authenticationState

                Log.d(
                    "PBX_ACCOUNT_AUTH",
                    "Authentication requires UI action. Mode = " + authenticationState.mode
                )
            }
        }
    }

    fun getAccountAuthenticationController(): AccountAuthenticationController? = accountAuthenticationController

    /**
     * The controller returns the state after selection, and it is published as is; before
     * initialize this does nothing.
     */
    fun selectAuthenticationAccount(
        account: PBXAccount
    ) {

        val controller = accountAuthenticationController ?: return

        _accountAuthenticationState.value = controller.selectAccount(account)
    }

    /**
     * Returns a Failure with a message when the controller or device identity is missing, and does
     * not throw. Otherwise it runs the login on IO and publishes controller.state afterwards,
     * whether the login succeeded or not.
     */
    suspend fun confirmAuthenticationAccount(
        identifier: String,
        password: String
    ): AccountSessionResult {

        val controller = accountAuthenticationController
            ?: return AccountSessionResult.Failure("Authentication controller unavailable")

        val currentDevice = getDeviceIdentity()
            ?: return AccountSessionResult.Failure("Device identity unavailable")

        val result = withContext(Dispatchers.IO) {

            // With no account to confirm (Use another account), the form signs in by credentials.
            if (controller.state.mode == AccountAuthenticationMode.MANUAL_LOGIN) {
                controller.manualLogin(currentDevice, identifier, password)
            } else {
                // Every mode other than MANUAL_LOGIN passes the same identity and credentials to
                // confirmSelectedAccount.
                controller.confirmSelectedAccount(
                    identity = currentDevice,
                    identifier = identifier,
                    password = password
                )
            }
        }

        // Published after the IO work returns, so the UI sees the mode that the login left behind.
        _accountAuthenticationState.value = controller.state

        return result
    }
    /**
     * Same pattern as selectAuthenticationAccount: the controller returns the new state and it is
     * published directly.
     */
    fun clearAuthenticationAccountSelection() {

        val controller = accountAuthenticationController ?: return

        _accountAuthenticationState.value =
            controller.clearAccountSelection()
    }
    /**
     * Publishes whatever state useAnotherAccount returns; confirmAuthenticationAccount then checks
     * for MANUAL_LOGIN to choose credential sign-in.
     */
    fun useAnotherAuthenticationAccount() {

        val controller = accountAuthenticationController ?: return

        _accountAuthenticationState.value =
            controller.useAnotherAccount()
    }
    /**
     * Publishes the state returned by reset; before initialize the published value stays as it
     * was.
     */
    fun resetAuthenticationState() {

        val controller = accountAuthenticationController ?: return

        _accountAuthenticationState.value =
            controller.reset()
    }
    /**
     * Copies five fields of a device session success into DeviceAuthenticationInput and lets the
     * controller choose a mode. Only the AUTOMATIC_LOGIN branch publishes state, after its login;
     * for the other modes the chosen mode is only logged, and the flow changes when a later call
     * publishes controller.state.
     */
    internal suspend fun processDeviceAuthentication(
        result: DeviceSessionResult.Success
    ) {

        val controller = accountAuthenticationController
            ?: run {
                Log.e(
                    "PBX_ACCOUNT_AUTH",
                    "AccountAuthenticationController unavailable"
                )
                return
            }


        val authenticationState = controller.processDeviceResult(
            DeviceAuthenticationInput(
                registered = result.registered,
                confidence = result.confidence,
                confidenceScore = result.confidenceScore,
                automaticLoginAllowed = result.automaticLoginAllowed,
                accounts = result.accounts
            )
        )


        // All six listed modes share one body; an enum value not listed here skips both the log
        // and the inner dispatch.
        when (authenticationState.mode) {

            AccountAuthenticationMode.IDLE,
            AccountAuthenticationMode.AUTOMATIC_LOGIN,
            AccountAuthenticationMode.ACCOUNT_SELECTION,
            AccountAuthenticationMode.ACCOUNT_CONFIRMATION,
            AccountAuthenticationMode.MANUAL_LOGIN,
            AccountAuthenticationMode.AUTHENTICATED -> {

                Log.d(
                    "PBX_ACCOUNT_AUTH",
                    "Authentication mode=" +
                            authenticationState.mode +
                            " accounts=" +
                            authenticationState.accounts.size
                )


                // IDLE, ACCOUNT_CONFIRMATION and AUTHENTICATED match no branch here, so for them
                // nothing happens beyond the log above.
                when {

                    authenticationState.mode ==
                            AccountAuthenticationMode.AUTOMATIC_LOGIN -> {

                        // The identity is read again from the device manager; if it is null the
                        // method returns before any login or publish.
                        val currentDevice =
                            deviceSessionManager?.getIdentity()

                        if (currentDevice == null) {

                            Log.e(
                                "PBX_ACCOUNT_AUTH",
                                "Cannot perform automatic login: device identity unavailable"
                            )

                            return
                        }


                        Log.d(
                            "PBX_ACCOUNT_AUTH",
                            "Starting server-authorized automatic login"
                        )


                        // Unlike startAccountAuthentication, this login runs on the caller's
                        // dispatcher with no switch to IO.
                        val loginResult = controller.automaticLogin(
                            currentDevice
                        )


                        _accountAuthenticationState.value =
                            controller.state


                        when (loginResult) {

                            is AccountSessionResult.Success -> {

                                val session =
                                    loginResult.session

                                // A Success without a session is logged as an intermediate step,
                                // and no further action is taken here.
                                if (session == null) {

                                    Log.d(
                                        "PBX_ACCOUNT_AUTH",
                                        "Automatic login returned an intermediate success state"
                                    )
                                } else {

                                    Log.d(
                                        "PBX_ACCOUNT_AUTH",
                                        "Automatic login successful: accountId=" +
                                                session.accountId
                                    )
                                }
                            }

                            is AccountSessionResult.Failure -> {

                                Log.e(
                                    "PBX_ACCOUNT_AUTH",
                                    "Automatic login failed: " +
                                            loginResult.message
                                )
                            }

                            else -> {

                                Log.d(
                                    "PBX_ACCOUNT_AUTH",
                                    "Automatic login requires additional authentication"
                                )
                            }
                        }
                    }


                    authenticationState.mode ==
                            AccountAuthenticationMode.ACCOUNT_SELECTION -> {

                        Log.d(
                            "PBX_ACCOUNT_AUTH",
                            "Account selection required: " +
                                    authenticationState.accounts.size +
                                    " accounts"
                        )
                    }


                    authenticationState.mode ==
                            AccountAuthenticationMode.MANUAL_LOGIN -> {

                        Log.d(
                            "PBX_ACCOUNT_AUTH",
                            "Manual login required"
                        )
                    }
                }
            }
        }
    }

    /**
     * The order matters: the application context is stored first because the installer, managers,
     * receiver and downloads need it. Both session managers must exist before the controller that
     * takes them. The event listener is added after the history manager, and the first tab is
     * created last.
     */
    fun initialize(context: Context) {

        BrowserManager.applicationContext = context.applicationContext
        // A local non-null copy, so the rest of the method does not need to re-read the nullable
        // property.
        val applicationContext = BrowserManager.applicationContext!!
        browserUpdateInstaller = BrowserUpdateInstaller(applicationContext)

        Log.d(
            "PBX_UPDATE",
            "BrowserManager: starting update check"
        )

        // The result of the check is observed through browserUpdateState and not returned here.
        browserUpdateManager.checkForUpdate()

        Log.d(
            "PBX_UPDATE",
            "BrowserManager: update check launched"
        )

        val deviceManager =
            DeviceSessionManager(
                context = applicationContext,
                api = DeviceSessionApiImpl()
            )
        deviceSessionManager = deviceManager

        // accountManager.initialize() runs before the controller is built from it.
        val accountManager = AccountSessionManager(
                context = applicationContext,
                api = AccountSessionApiImpl()
            )
        accountSessionManager = accountManager

        accountManager.initialize()
        accountAuthenticationController = AccountAuthenticationController(
            accountSessionManager = accountManager,
            deviceSessionManager = deviceManager
        )

        // ─────────────────────────────────────────────
        // INITIALISATION DEVICE SESSION
        // ─────────────────────────────────────────────
        val initialState =
            deviceManager.initialize()

        // The synchronous initialize call returns the first device state; only its identity is
        // examined here.
        val identity =
            initialState.identity

        // A missing identity is logged and startup continues; the authentication methods check for
        // the identity again and stop when it is absent.
        if (identity != null) {

            Log.d(
                "PBX_DEVICE_SESSION",
                "Device identity initialized: ${identity.deviceId}"
            )

        } else {

            Log.e(
                "PBX_DEVICE_SESSION",
                "Unable to initialize device identity"
            )

        }

        // ─────────────────────────────────────────────
        // ENREGISTREMENT INITIAL
        // ─────────────────────────────────────────────

        CoroutineScope(Dispatchers.IO).launch {

            // Runs in a new scope that is not stored, so nothing in this object cancels it, and
            // initialize returns without waiting for registration.
            initializeDeviceSession(
                deviceManager
            )

        }

        // Receives download-complete broadcasts; handlePbxDownloadCompleted ignores any id that is
        // not in pbxDownloadIds, so normal downloads pass through it without effect.
        ContextCompat.registerReceiver(
            applicationContext,
            pbxDownloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )

        // Created before the listener is added, so history events handled afterwards find it set.
        historyManager =
            BrowserHistoryManager(applicationContext)

        // Registered only after the managers exist, so event handlers do not see the nullable
        // fields still unset.
        BrowserEventDispatcher.addListener(this)

        // Guarantees at least one tab after startup; if TabManager already holds tabs, none is
        // added.
        if (!hasTabs()) {

            newTab()
        }
    }

    /**
     * Clears any internal page and writes the URL into the tab model and address bar before
     * loading. If the tab has no WebView yet, only the model is updated and nothing loads; an
     * unknown tab id changes nothing.
     */
    fun openExternalUrl(
        tabId: String,
        url: String
    ) {

        val tab =
            findTab(tabId) ?: return

        tab.internalPage = null
        tab.url = url
        tab.toolbar = tab.toolbar.copy(
            addressBarState = tab.toolbar.addressBarState.copy(
                text = url
            )
        )

        webView(tabId)?.let {

            engine.loadUrl(
                it,
                url
            )
        }
    }

    /**
     * Empty list before initialize, because historyManager is still null.
     */
    fun getHistory(): List<BrowserHistoryItem> =
        historyManager?.getAll()
            ?: emptyList()

    fun deleteHistory(item: BrowserHistoryItem) {

        historyManager?.delete(item)
    }

    fun clearHistory() {

        historyManager?.clear()
    }
    /**
     * Unregisters the receiver, removes the listener and clears the tabs; the managers and stored
     * context are kept. unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered, which is caught so that a repeated shutdown still continues.
     */
    fun shutdown() {
        applicationContext?.let { context ->
            try {
                context.unregisterReceiver(pbxDownloadReceiver)
            } catch (_: IllegalArgumentException) {
            }
        }

        BrowserEventDispatcher.removeListener(this)


        // CLEAR ALL TABS
        tabManager.clear()
    }
    /**
     * Download ids returned by enqueue for package downloads; an id is removed when its completion
     * arrives, so each id is handled once.
     */
    private val pbxDownloadIds = mutableSetOf<Long>()

    /**
     * Drops broadcasts with another action, and ids that are missing (the -1 default) or zero.
     */
    private val pbxDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                return
            }

            val downloadId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID,
                -1L
            )

            if (downloadId <= 0L) {
                return
            }

            handlePbxDownloadCompleted(downloadId)
        }
    }

    private fun resolveDownloadedFile(localUri: String): File? {

        if (localUri.isBlank()) {
            return null
        }

        val uri = Uri.parse(localUri)

        if (uri.scheme.equals("file", ignoreCase = true)) {

            val filePath = uri.path

            if (filePath != null) {
                return File(filePath)
            }
        }

        return null
    }

    /**
     * The id is removed before the download is queried, so a repeated broadcast for the same id is
     * ignored even when the first run stopped early. After checking the DownloadManager record, it
     * deletes the file of a failed download, or hands a successful file to installPbxPackage.
     */
    private fun handlePbxDownloadCompleted(downloadId: Long) {

        if (!pbxDownloadIds.remove(downloadId)) {
            return
        }

        Log.d(
            "PBX_DOWNLOAD",
            "PBX download completion received: id=$downloadId"
        )

        val context = applicationContext ?: return

        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val query = DownloadManager.Query()
            .setFilterById(downloadId)

        // DownloadManager.query can return null; that case is logged and the method stops.
        val downloadCursor = downloadManager.query(query)

        if (downloadCursor == null) {

            Log.e(
                "PBX_DOWNLOAD",
                "Unable to query PBX download: id=$downloadId"
            )

            return
        }

        // use is inline, so each early return inside the lambda leaves the method and still closes
        // the cursor.
        downloadCursor.use { cursor ->

            if (!cursor.moveToFirst()) {

                Log.e(
                    "PBX_DOWNLOAD",
                    "PBX download record not found: id=$downloadId"
                )

                return
            }

            val statusIndex = cursor.getColumnIndexOrThrow(
                DownloadManager.COLUMN_STATUS
            )

            val status = cursor.getInt(statusIndex)

            val localUriIndex = cursor.getColumnIndexOrThrow(
                DownloadManager.COLUMN_LOCAL_URI
            )

            val localUri = cursor.getString(localUriIndex)

            Log.d(
                "PBX_DOWNLOAD",
                "PBX download result: id=$downloadId status=$status uri=$localUri"
            )

            // For a failed download, any partial file found at the local URI is deleted, and
            // nothing is installed.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {

                Log.e(
                    "PBX_DOWNLOAD",
                    "PBX package download failed: id=$downloadId"
                )

                if (!localUri.isNullOrBlank()) {

                    val failedFile = resolveDownloadedFile(localUri)

                    if (failedFile != null && failedFile.exists()) {

                        if (failedFile.delete()) {

                            Log.d(
                                "PBX_DOWNLOAD",
                                "Deleted failed PBX package: ${failedFile.absolutePath}"
                            )

                        } else {

                            Log.e(
                                "PBX_DOWNLOAD",
                                "Failed to delete failed PBX package: ${failedFile.absolutePath}"
                            )
                        }
                    }
                }

                return
            }

            Log.d(
                "PBX_DOWNLOAD",
                "PBX package downloaded successfully: id=$downloadId"
            )

            // A blank local URI makes resolveDownloadedFile return null, which is logged below and
            // ends the method.
            val packageFile = resolveDownloadedFile(localUri!!)

            if (packageFile == null) {

                Log.e(
                    "PBX_DOWNLOAD",
                    "Unable to resolve downloaded PBX file: uri=$localUri"
                )

                return
            }

            if (!packageFile.exists()) {

                Log.e(
                    "PBX_DOWNLOAD",
                    "Downloaded PBX file does not exist: ${packageFile.absolutePath}"
                )

                return
            }

            Log.d(
                "PBX_DOWNLOAD",
                "PBX package file found: ${packageFile.absolutePath}"
            )

            Log.d(
                "PBX_DOWNLOAD",
                "Starting PBX package installation"
            )

            // Installation runs on IO in a new scope; only the File is captured, so the cursor is
            // already closed when it runs.
            CoroutineScope(Dispatchers.IO).launch {

                installPbxPackage(packageFile)
            }
        }
    }

    /**
     * Installs through AutomationManager and logs the result. The finally block deletes the
     * package file whether the install returned, failed or threw; only the early return for a
     * missing context leaves the file in place.
     */
    internal suspend fun installPbxPackage(packageFile: File) {

        val context = applicationContext ?: return

        try {

            val storage = AutomationScriptStorage(context)

            val result: AutomationScriptPackageInstallResult =
                AutomationManager.installPackage(packageFile)

            Log.d(
                "PBX_DOWNLOAD",
                "PBX installation result: $result"
            )

        } catch (throwable: Throwable) {

            Log.e(
                "PBX_DOWNLOAD",
                "PBX installation failed",
                throwable
            )

        } finally {

            // Its own try, so an error while deleting is logged and does not escape the finally
            // block.
            try {

                if (packageFile.exists()) {

                    if (packageFile.delete()) {

                        Log.d(
                            "PBX_DOWNLOAD",
                            "PBX package deleted: ${packageFile.name}"
                        )

                    } else {

                        Log.e(
                            "PBX_DOWNLOAD",
                            "Failed to delete PBX package: ${packageFile.absolutePath}"
                        )
                    }
                }

            } catch (throwable: Throwable) {

                Log.e(
                    "PBX_DOWNLOAD",
                    "Failed to delete PBX package",
                    throwable
                )
            }
        }
    }
    // ── SAFE WEBVIEW ACCESS ─────────────────────────────────

    private fun webView(tabId: String): WebView? {

        // Each step of tab, session, runtime and WebView may be missing, and a missing step gives
        // null.
        return findTab(tabId)
            ?.session
            ?.runtime
            ?.currentWebView()


    }


    // ── REQUIRE WEBVIEW ─────────────────────────────────

    private fun execute(
        tabId: String,
        action: (WebView) -> Unit
    ): Boolean {

        // Returns whether the action ran; the action runs at once on the caller's thread with the
        // tab's current WebView.
        val webView = webView(tabId) ?: return false

        action(webView)

        return true
    }


    // ── DESKTOP MODE ────────────────────────────────────

    fun toggleDesktopSite(
        tabId: String
    ) {

        // An unknown tab is ignored. The flag is flipped before applyDesktopSiteMode is called,
        // and toggling twice restores the original flag.
        val tab =
            findTab(tabId)
                ?: return

        tab.isDesktopSite =
            !tab.isDesktopSite

        tab.session
            .runtime
            .applyDesktopSiteMode()
    }

    /**
     * Acts on whichever tab is active at call time; with no active tab it does nothing.
     */
    fun toggleActiveDesktopSite() {

        getActiveTab()?.let {

            toggleDesktopSite(it.id)

        }
    }

    // ── LOAD URL ───────────────────────────────────────

    fun loadWebUrl(
        tabId: String,
        url: String
    ) {

        // Goes through execute, so without a WebView nothing loads and, unlike openExternalUrl,
        // the tab model is not touched.
        execute(tabId) {

            engine.loadUrl(it, url)
        }
    }

    // ── RELOAD ─────────────────────────────────────────

    fun reload(tabId: String) {

        // Reload, stop, back and forward all follow the same execute pattern and do nothing when
        // the tab has no WebView.
        execute(tabId) {

            engine.reload(it)
        }
    }

    // ── STOP ───────────────────────────────────────────

    fun stopLoading(tabId: String) {

        execute(tabId) {

            engine.stopLoading(it)
        }
    }

    // ── BACK ───────────────────────────────────────────

    fun goBack(tabId: String) {

        execute(tabId) {

            engine.goBack(it)
        }
    }

    // ── FORWARD ────────────────────────────────────────

    fun goForward(tabId: String) {

        execute(tabId) {

            engine.goForward(it)
        }
    }

    // ── NEW TAB ────────────────────────────────────────

    fun newTab(): BrowserTab {

        // The new tab shows the about:blank internal page only if BrowserPageManager has one
        // registered. This method does not select the tab; openNewTab does that.
        val tab = tabManager.newTab()

        val aboutBlankPage = BrowserPageManager.findPage("about:blank")

        if (aboutBlankPage != null) {

            openInternalPage(tab.id, aboutBlankPage)

        }

        return tab
    }


    /**
     * The tab is selected at once, but navigation waits until its runtime reports a WebView, so
     * the router always gets a tab that can load.
     */
    fun openNewTab(url: String): BrowserTab {

        Log.d("PBX", "Opening new tab: $url")

        val tab = newTab()

        switchTab(tab.id)

        waitForWebViewAttached(tab) {

            Log.d("PBX", "New tab WebView ready: ${tab.id}")

            BrowserRouter.navigate(
                tab.id,
                url
            )
        }

        return tab
    }


    /**
     * A Handler on the main looper, so every check and the callback run on the main thread,
     * whatever thread called this.
     */
    private fun waitForWebViewAttached(
        tab: BrowserTab,
        callback: () -> Unit
    ) {

        waitForWebViewAttachedCheck(
            tab = tab,
            callback = callback,
            handler = Handler(Looper.getMainLooper())
        )
    }

    // Polls every 50 ms on the main thread until the tab's WebView exists.
    private fun waitForWebViewAttachedCheck(
        tab: BrowserTab,
        callback: () -> Unit,
        handler: Handler
    ) {

        // There is no retry limit: checks go on every 50 ms as long as currentWebView returns
        // null.
        val webView =
            tab.session.runtime.currentWebView()

        Log.d(
            "PBX",
            "WAIT WEBVIEW: tab=${tab.id} webView=${webView != null} attached=${webView?.isAttachedToWindow}"
        )

        // Ready means only non-null here; isAttachedToWindow is logged but not checked.
        if (webView != null) {

            Log.d(
                "PBX",
                "WAIT WEBVIEW: WebView READY -> ${tab.id}"
            )

            callback()

            return
        }

        Log.d(
            "PBX",
            "WAIT WEBVIEW: WebView NULL -> retry"
        )

        handler.postDelayed({

            waitForWebViewAttachedCheck(
                tab = tab,
                callback = callback,
                handler = handler
            )

        }, 50)
    }

    // ── CLOSE TAB ──────────────────────────────────────

    fun closeTab(tabId: String) {

        // Delegates entirely to TabManager, including the choice of the next active tab.
        tabManager.closeTab(tabId)
    }

    // ── SWITCH TAB ─────────────────────────────────────

    fun switchTab(tabId: String) {

        tabManager.switchTab(tabId)
    }

    // ── ACTIVE TAB ID ──────────────────────────────────

    fun getActiveTabId(): String? {

        return getActiveTab()?.id
    }

    // ── TOTAL TABS ─────────────────────────────────────

    fun totalTabs(): Int {

        return tabManager.totalTabs()
    }

    // ── HAS TABS ───────────────────────────────────────

    fun hasTabs(): Boolean {

        // initialize and closeAllTabs use this count to keep at least one tab.
        return totalTabs() > 0
    }

    // ── UPDATE STATE ───────────────────────────────────

    fun updateState(
        block: (
            BrowserState
        ) -> BrowserState
    ) {

        // block gets the current state and returns its replacement; with no active session the
        // update is dropped.
        val session =
            getActiveSession()
                ?: return

        session.state =
            block(
                session.state
            )
    }

    // ── RESET STATE ────────────────────────────────────

    fun resetState() {

        // Replaces the active session's state with a default BrowserState; with no active session
        // it does nothing.
        val session =
            getActiveSession()
                ?: return

        session.state =
            BrowserState()
    }

    // ── TABS UI STATES ─────────────────────────────────

    fun tabUiStates(): List<BrowserTabUiState> {

        // Builds a fresh UI list on each call. canClose is true only when more than one tab
        // exists, so a single tab shows no close action; the favicon Bitmap is wrapped with
        // asImageBitmap each time.
        return tabManager
            .tabs
            .map { tab ->

                BrowserTabUiState(

                    tab.id,

                    tab.title,

                    tab.url,

                    tab.favicon
                        ?.asImageBitmap(),

                    tab.state.isSelected,

                    canClose =
                        totalTabs() > 1
                )
            }
    }

    // ── BROWSER EVENTS ─────────────────────────────────

    override fun onBrowserEvent(
        event: BrowserEvent
    ) {

        Log.d(
            "PBX_MANAGER",
            "received type=${event.type} tab=${event.tabId} url=${event.url}"
        )

        // Event types not listed fall to else and are ignored.
        when (event.type) {

            BrowserEventType.PAGE_STARTED ->
                handlePageStarted(event)

            BrowserEventType.PAGE_PROGRESS_CHANGED ->
                handlePageProgress(event)

            BrowserEventType.PAGE_TITLE_CHANGED ->
                handlePageTitle(event)

            BrowserEventType.PAGE_ICON_CHANGED ->
                handlePageIcon(event)

            BrowserEventType.PAGE_FINISHED ->
                handlePageFinished(event)

            BrowserEventType.HISTORY_UPDATED ->
                handleHistoryUpdated(event)

            BrowserEventType.PAGE_ERROR ->
                handlePageError(event)

            BrowserEventType.HTTP_ERROR ->
                handleHttpError(event)

            BrowserEventType.SSL_ERROR ->
                handleSslError(event)

            BrowserEventType.DOWNLOAD_STARTED ->
                handleDownloadStarted(event)

            BrowserEventType.PERMISSION_REQUEST ->
                handlePermissionRequest(event)
            BrowserEventType.FILE_CHOOSER ->
                handleFileChooser(event)

            else -> Unit
        }
    }

    /**
     * Ignores events whose data is not a file chooser request. A request still open gets null
     * through its callback before it is replaced, so the page that opened it receives a cancel
     * result.
     */
    private fun handleFileChooser(event: BrowserEvent) {
        val request = event.data
            as? BrowserFileChooserRequest
            ?: return

        val currentRequest = _fileChooserRequest.value
        if (currentRequest != null) {
            currentRequest.callback.onReceiveValue(null)
        }

        _fileChooserRequest.value = request
    }

    fun getPendingFileChooserRequest():
            BrowserFileChooserRequest? {
        // Returns the separate pendingFileChooserRequest field, not the request held in the
        // fileChooserRequest flow.
        return pendingFileChooserRequest
    }

    /**
     * Returns when no request is open. The flow is cleared before the callback runs, so a second
     * call finds null and returns, and each stored callback is invoked at most once through this
     * method.
     */
    fun completeFileChooser(
        uris: Array<Uri>?
    ) {

        val request = _fileChooserRequest.value
            ?: return

        // Réinitialise l'état Compose
        // Android reçoit le résultat natif
        _fileChooserRequest.value = null

        request.callback.onReceiveValue(uris)
    }

    fun cancelFileChooser() {
        // Cancelling is completion with null, which tells the WebView that no file was chosen.
        completeFileChooser(null)
    }
    // ── INTERNAL PAGES ─────────────────────────────────

    fun openInternalPage(
        tabId: String,
        page: BrowserPage
    ) {

        // Only the tab model changes: the page's title, and its route as both the URL and the
        // address bar text; no WebView is loaded.
        val tab =
            findTab(tabId)
                ?: return

        tab.internalPage = page

        tab.title = page.title

        tab.url = page.route

        tab.toolbar =
            tab.toolbar.copy(

                addressBarState =
                    tab.toolbar.addressBarState.copy(

                        text =
                            page.route
                    )
            )
    }

    // ── TAB HELPERS ────────────────────────────────────

    fun findTab(
        tabId: String
    ): BrowserTab? {

        return tabManager.findTab(
            tabId
        )
    }

    /**
     * A null tab id or an id with no tab gives null, and every handler then returns, so events for
     * a closed tab are dropped.
     */
    private fun eventTab(
        event: BrowserEvent
    ): BrowserTab? {

        return event.tabId
            ?.let {

                findTab(it)
            }
    }

    // ── CLOSE ACTIVE TAB ───────────────────────────────

    fun closeActiveTab() {

        getActiveTab()?.let {

            closeTab(it.id)

        }
    }

    // ── CLOSE ALL TABS ─────────────────────────────────

    fun closeAllTabs() {

        // Unlike shutdown, a fresh tab is created right after clearing, so the browser keeps one
        // tab.
        tabManager.clear()

        newTab()
    }

    // ── PAGE STARTED ───────────────────────────────────

    private fun handlePageStarted(
        event: BrowserEvent
    ) {

        // A new load sets progress to 0 and loading to true, and writes the event URL to the tab,
        // navigation and address bar.
        val tab =
            eventTab(event)
                ?: return

        tab.url =
            event.url

        tab.navigation =
            tab.navigation.copy(

                currentUrl =
                    event.url
            )

        tab.loading =
            tab.loading.copy(

                isLoading = true,

                progress = 0
            )

        tab.toolbar =
            tab.toolbar.copy(

                isLoading = true,

                addressBarState =
                    tab.toolbar
                        .addressBarState
                        .copy(

                            text =
                                event.url
                        )
            )
    }

    // ── PAGE PROGRESS ──────────────────────────────────

    private fun handlePageProgress(
        event: BrowserEvent
    ) {

        val tab =
            eventTab(event)
                ?: return

        // Loading is derived from progress: 60 gives loading true, and 100 gives false on both the
        // tab and the toolbar.
        tab.loading =
            tab.loading.copy(

                isLoading =
                    event.progress < 100,

                progress =
                    event.progress
            )

        tab.toolbar =
            tab.toolbar.copy(

                isLoading =
                    event.progress < 100
            )
    }

    private fun handlePageIcon(
        event: BrowserEvent
    ) {

        // Events whose data is not a Bitmap are ignored before the tab is looked up.
        val bitmap =
            event.data as? Bitmap
                ?: return

        val tab =
            eventTab(event)
                ?: return

        tab.favicon =
            bitmap
    }

    // ── PAGE TITLE ─────────────────────────────────────

    private fun handlePageTitle(
        event: BrowserEvent
    ) {

        val tab =
            eventTab(event)
                ?: return

        // The title is stored on the tab, which tabUiStates and history use, and on the navigation
        // state.
        tab.title =
            event.title

        tab.navigation =
            tab.navigation.copy(

                pageTitle =
                    event.title
            )
    }

    // ── PAGE FINISHED ──────────────────────────────────

    private fun handlePageFinished(
        event: BrowserEvent
    ) {

        // Forces progress to 100 and loading to false, whatever progress was last reported, and
        // writes the final URL again.
        val tab = eventTab(event) ?: return
        tab.url = event.url

        tab.navigation = tab.navigation.copy(currentUrl = event.url)

        tab.loading = tab.loading.copy(isLoading = false, progress = 100)

        tab.toolbar = tab.toolbar.copy(isLoading = false,
                addressBarState = tab.toolbar.addressBarState.copy(text = event.url))
    }

    // ── HISTORY UPDATED ───────────────────────────────

    private fun handleHistoryUpdated(event: BrowserEvent) {

        Log.d("PBX_NAV", "handleHistoryUpdated tab=${event.tabId} url=${event.url}")

        val tab = eventTab(event) ?: return
        // Back and forward come from the live WebView, not from the event; without a WebView the
        // method returns before recording history.
        val webView = tab.session.runtime.currentWebView()
            ?: return

        tab.navigation = tab.navigation.copy(canGoBack = webView.canGoBack(), canGoForward = webView.canGoForward())

        tab.toolbar = tab.toolbar.copy(canGoBack = webView.canGoBack(), canGoForward = webView.canGoForward())
        // A blank URL is not recorded. A blank title falls back to the URL, so a title of "  "
        // with URL u is stored with u as its title.
        val url = event.url
            .trim()
            .takeIf { it.isNotBlank() }
            ?: return

        val title = tab.title
            .trim()
            .ifBlank { url }

        historyManager?.add(
            title = title,
            url = url
        )
    }

    private fun handlePageError(
        event: BrowserEvent
    ) {
    }

    // ── HTTP ERROR ─────────────────────────────────────

    private fun handleHttpError(
        event: BrowserEvent
    ) {
    }

    // ── SSL ERROR ──────────────────────────────────────

    private fun handleSslError(
        event: BrowserEvent
    ) {
    }

    private fun handlePermissionRequest(
        event: BrowserEvent
    ) {
    }

    // ── DOWNLOAD STARTED ───────────────────────────────

    private fun handleDownloadStarted(event: BrowserEvent) {
        // Events whose data is not BrowserDownloadInfo are ignored; startPbxDownload repeats the
        // URL check itself.
        val downloadInfo = event.data as? BrowserDownloadInfo ?: return
        val url = downloadInfo.url.trim()

        Log.d("PBX_DOWNLOAD", "DOWNLOAD_STARTED url=$url file=${downloadInfo.fileName} mime=${downloadInfo.mimeType} size=${downloadInfo.contentLength}")

        if (isTrustedPbxDownload(url)) {

            Log.d("PBX_DOWNLOAD", "Download classified as TRUSTED PBX package")
            startPbxDownload(downloadInfo)
            return
        }

        Log.d("PBX_DOWNLOAD_NORMAL", "Download classified as NORMAL download")
        startNormalDownload(downloadInfo)
    }

    /**
     * Returns the trimmed name if no file of that name exists, otherwise the first free numbered
     * variant: with report.pdf and report (1).pdf present it gives report (2).pdf. A leading dot
     * or a trailing dot counts as no extension, so .cfg becomes .cfg (1). Existence is checked
     * once, when this is called.
     */
    private fun resolveUniqueDownloadFileName(
        fileName: String,
        directory: File
    ): String {

        val safeFileName = fileName
            .trim()
            .ifBlank {
                "download"
            }

        val initialFile = File(
            directory,
            safeFileName
        )

        if (!initialFile.exists()) {
            return safeFileName
        }

        val dotIndex = safeFileName.lastIndexOf(".")

        val hasExtension =
            dotIndex > 0 &&
                    dotIndex < safeFileName.length - 1

        val baseName =
            if (hasExtension) {
                safeFileName.substring(0, dotIndex)
            } else {
                safeFileName
            }

        val extension =
            if (hasExtension) {
                safeFileName.substring(dotIndex)
            } else {
                ""
            }

        var index = 1

        while (true) {

            val candidate =
                "$baseName ($index)$extension"

            val candidateFile = File(
                directory,
                candidate
            )

            if (!candidateFile.exists()) {
                return candidate
            }

            index++
        }
    }

    /**
     * Tries the Content-Disposition filename first, then the last URL path segment, then a
     * timestamp name. For filename*=UTF-8''na%20me.txt the regex captures na%20me.txt, and
     * Uri.decode turns it into "na me.txt". The capture stops at a quote or semicolon, so
     * filename="a.txt"; size=3 gives a.txt.
     */
    private fun resolveDownloadFileName(
        downloadInfo: BrowserDownloadInfo
    ): String {

        val contentDisposition =
            downloadInfo.contentDisposition.trim()

        if (contentDisposition.isNotBlank()) {

            val filenameMatch =
                Regex("""filename\*?=(?:UTF-8''|")?([^";]+)""")
                    .find(contentDisposition)

            val dispositionFileName =
                filenameMatch
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    ?.trim('"')

            if (!dispositionFileName.isNullOrBlank()) {

                val decodedFileName =
                    lastFileNameComponent(
                        Uri.decode(dispositionFileName)
                    )

                if (decodedFileName.isNotBlank()) {
                    return decodedFileName
                }
            }
        }

        val urlValue =
            downloadInfo.url.trim()

        if (urlValue.isNotBlank()) {

            try {

                val uri =
                    Uri.parse(urlValue)

                val lastPathSegment =
                    uri.lastPathSegment
                        ?.trim()

                if (!lastPathSegment.isNullOrBlank()) {

                    val decodedFileName =
                        lastFileNameComponent(
                            Uri.decode(lastPathSegment)
                        )

                    if (decodedFileName.isNotBlank()) {
                        return decodedFileName
                    }
                }

            } catch (_: Throwable) {
            }
        }

        // Used when neither the header nor the URL gives a usable name, for example download_
        // followed by the current millisecond time.
        return "download_${System.currentTimeMillis()}"
    }

    /**
     * Keeps only the text after the last forward slash or backslash, so ../dir/x.pbx gives x.pbx;
     * a bare . or .. becomes empty, so the caller moves on to its next source.
     */
    private fun lastFileNameComponent(
        fileName: String
    ): String {

        val name = fileName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .trim()

        return if (name == "." || name == "..") "" else name
    }

    /**
     * Checks the URL again, since this can be reached apart from handleDownloadStarted. The .pbx
     * suffix check ignores case: tool.PBX is kept and tool becomes tool.pbx. The file goes to the
     * app's external Downloads folder, and the id is recorded only after enqueue succeeds, so a
     * failed enqueue leaves nothing for the receiver to match.
     */
    private fun startPbxDownload(downloadInfo: BrowserDownloadInfo) {

        val context = applicationContext ?: return

        val url = downloadInfo.url.trim()

        if (!isTrustedPbxDownload(url)) {

            Log.e(
                "PBX_DOWNLOAD",
                "Rejected untrusted PBX download: $url"
            )

            return
        }

        try {

            val rawFileName =
                resolveDownloadFileName(downloadInfo)

            val finalFileName =
                if (
                    rawFileName
                        .lowercase(Locale.ROOT)
                        .endsWith(".pbx")
                ) {
                    rawFileName
                } else {
                    "$rawFileName.pbx"
                }

            // getExternalFilesDir returns null when shared storage is not available; the download
            // is then skipped.
            val downloadDirectory = context.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS
            )

            if (downloadDirectory == null) {

                Log.e(
                    "PBX_DOWNLOAD",
                    "PBX download directory unavailable"
                )

                return
            }

            // Uniqueness is checked in the same app folder that setDestinationInExternalFilesDir
            // writes to below.
            val uniqueFileName =
                resolveUniqueDownloadFileName(
                    fileName = finalFileName,
                    directory = downloadDirectory
                )

            val request =
                DownloadManager.Request(Uri.parse(url))

            request.setTitle("Installing PBX package")

            request.setDescription("Installing automation script...")

            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )

            request.setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                uniqueFileName
            )

            // The user agent supplied with the download is sent with the request when it is not
            // blank.
            if (downloadInfo.userAgent.isNotBlank()) {

                request.addRequestHeader(
                    "User-Agent",
                    downloadInfo.userAgent
                )
            }

            val downloadManager =
                context.getSystemService(
                    Context.DOWNLOAD_SERVICE
                ) as DownloadManager

            val downloadId =
                downloadManager.enqueue(request)

            pbxDownloadIds.add(downloadId)

            Log.d(
                "PBX_DOWNLOAD",
                "PBX package queued successfully: id=$downloadId file=$uniqueFileName"
            )

        } catch (throwable: Throwable) {

            Log.e(
                "PBX_DOWNLOAD",
                "Failed to queue PBX package",
                throwable
            )
        }
    }
    /**
     * Saves to the public Downloads folder and does not record the id, so the completion receiver
     * ignores it. The MIME type and User-Agent are set only when not blank, and any error while
     * queueing is logged.
     */
    private fun startNormalDownload(
        downloadInfo: BrowserDownloadInfo
    ) {

        val context = applicationContext ?: return

        val url =
            downloadInfo.url.trim()

        if (url.isBlank()) {
            return
        }

        try {

            val rawFileName =
                resolveDownloadFileName(downloadInfo)

            val downloadDirectory =
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )!!

            // Uniqueness is checked against the public Downloads directory, the same place
            // setDestinationInExternalPublicDir writes to.
            val uniqueFileName =
                resolveUniqueDownloadFileName(
                    fileName = rawFileName,
                    directory = downloadDirectory
                )

            val request =
                DownloadManager.Request(Uri.parse(url))

            request.setTitle(uniqueFileName)

            request.setDescription("Downloading...")

            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )

            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                uniqueFileName
            )

            if (downloadInfo.mimeType.isNotBlank()) {

                request.setMimeType(
                    downloadInfo.mimeType
                )
            }

            if (downloadInfo.userAgent.isNotBlank()) {

                request.addRequestHeader(
                    "User-Agent",
                    downloadInfo.userAgent
                )
            }

            val downloadManager =
                context.getSystemService(
                    Context.DOWNLOAD_SERVICE
                ) as DownloadManager

            downloadManager.enqueue(request)

        } catch (throwable: Throwable) {

            Log.e(
                "PBX_DOWNLOAD_NORMAL",
                "Failed to start normal download",
                throwable
            )
        }
    }

    private fun isTrustedPbxDownload(
        url: String
    ): Boolean {

        if (url.isBlank()) {
            return false
        }

        return try {

            val uri = Uri.parse(url)

            if (!uri.scheme.equals("https", ignoreCase = true)) {
                return false
            }

            val host = uri.host
                ?.lowercase(Locale.ROOT)
                ?: return false

            if (host !in TRUSTED_PBX_DOWNLOAD_HOSTS) {
                return false
            }

            val fileName =
                uri.getQueryParameter("file")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: uri.path
                        ?.substringAfterLast("/")
                        ?.trim()

            if (fileName.isNullOrBlank()) {
                return false
            }

            fileName
                .lowercase(Locale.ROOT)
                .endsWith(".pbx")

        } catch (throwable: Throwable) {

            Log.e(
                "PBX_DOWNLOAD",
                "Failed to validate PBX download URL: $url",
                throwable
            )

            false
        }
    }
    /**
     * While automation runs, NewTab and SelectTab are dropped after logging; CloseTab is not
     * blocked and goes on to the normal handling below.
     */
    fun onTabEvent(
        event: BrowserTabEvent
    ) {

        if (AutomationManager.isRunning()) {

            when (event) {

                BrowserTabEvent.NewTab -> {

                    Log.d(
                        "PBX_BROWSER_LOCK",
                        "New tab blocked: automation is running"
                    )

                    return
                }

                is BrowserTabEvent.SelectTab -> {

                    Log.d(
                        "PBX_BROWSER_LOCK",
                        "Tab switch blocked: automation is running"
                    )

                    return
                }

                is BrowserTabEvent.CloseTab -> {
                }
            }
        }

        when (event) {

            BrowserTabEvent.NewTab ->
                newTab()

            is BrowserTabEvent.SelectTab ->
                switchTab(event.tabId)

            is BrowserTabEvent.CloseTab ->
                closeTab(event.tabId)
        }
    }

    /**
     * Not blocked by automation, unlike tab and address bar events. Action stops a tab that is
     * loading and otherwise reloads it; Menu is not handled here.
     */
    fun onToolbarEvent(
        event: BrowserToolbarEvent
    ) {

        val tab =
            getActiveTab()
                ?: return

        when (event) {

            BrowserToolbarEvent.Back ->
                goBack(tab.id)

            BrowserToolbarEvent.Forward ->
                goForward(tab.id)

            BrowserToolbarEvent.Action -> {

                if (
                    tab.loading.isLoading
                ) {

                    stopLoading(tab.id)

                } else {

                    reload(tab.id)
                }
            }

            BrowserToolbarEvent.Menu -> {

            }
        }
    }
    // ── ADDRESS BAR EVENTS ───────────────────────────
    fun onAddressBarEvent(event: AddressBarEvent
    ) {

        // Every address bar event is dropped while automation runs, typing included, so the bar
        // text stays as it was.
        if (AutomationManager.isRunning()) {

            Log.d(
                "PBX_BROWSER_LOCK",
                "Address bar action blocked: automation is running"
            )

            return
        }
        val tab =
            getActiveTab()
                ?: return

        // The toolbar is read once, and each branch writes a copy built from that snapshot.
        val toolbar =
            tab.toolbar

        when (event) {

            is AddressBarEvent.TextChanged -> {

                tab.toolbar =
                    toolbar.copy(

                        addressBarState =
                            toolbar.addressBarState.copy(

                                text =
                                    event.text,

                                mode =
                                    AddressBarMode.TYPING
                            )
                    )
            }

            AddressBarEvent.StartEditing -> {

                tab.toolbar =
                    toolbar.copy(

                        mode =
                            ToolbarMode.EDITING,

                        addressBarState =
                            toolbar.addressBarState.copy(

                                mode =
                                    AddressBarMode.TYPING
                            )
                    )
            }

            AddressBarEvent.CancelEditing -> {

                tab.toolbar =
                    toolbar.copy(

                        mode =
                            ToolbarMode.NORMAL,

                        addressBarState =
                            toolbar.addressBarState.copy(

                                mode =
                                    AddressBarMode.IDLE
                            )
                    )
            }

            AddressBarEvent.Clear -> {

                tab.toolbar =
                    toolbar.copy(

                        addressBarState =
                            toolbar.addressBarState.copy(

                                text =
                                    "",

                                mode =
                                    AddressBarMode.IDLE
                            )
                    )
            }

            // The trimmed text is sent to the router even when it is empty, and is then written
            // back as the address bar text with the toolbar in NORMAL mode.
            AddressBarEvent.Go -> {

                val url =
                    toolbar
                        .addressBarState
                        .text
                        .trim()

                BrowserRouter.navigate(

                    tab.id,

                    url
                )

                tab.toolbar =
                    toolbar.copy(

                        mode =
                            ToolbarMode.NORMAL,

                        addressBarState =
                            toolbar.addressBarState.copy(

                                text =
                                    url,

                                mode =
                                    AddressBarMode.IDLE
                            )
                    )
            }
        }
    }

    /**
     * Blank URLs and calls made before initialize are ignored; the download progress is reported
     * through browserUpdateState.
     */
    fun startBrowserUpdateDownload(
        downloadUrl: String
    ) {

        if (downloadUrl.isBlank()) {
            return
        }

        val context =
            applicationContext
                ?: return

        browserUpdateManager.startDownload(
            context = context,
            downloadUrl = downloadUrl
        )
    }
    /**
     * A blank path is ignored, and before initialize the installer is null, so nothing happens.
     */
    fun installBrowserUpdate(
        filePath: String
    ) {

        if (filePath.isBlank()) {
            return
        }

        browserUpdateInstaller?.install(
            filePath = filePath
        )
    }
}
