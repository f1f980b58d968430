/*
 * Publishes the state for a PBX profile screen as a StateFlow, built from snapshots read from
 * BrowserManager. start launches two coroutines in one main-thread scope: one follows the account
 * authentication flow, and the other refreshes tab, device, runtime and session data, then waits
 * 500 ms, without end. Each writer replaces the whole state with a copy, so a writer changes only
 * its own fields. stop cancels both coroutines so that start can run again. destroy also cancels
 * the scope. dispatch lets the screen force a refresh or begin authentication.
 */
package com.zalrelia.browser.browser.pages.internal.pbxprofile

import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.accountsession.AccountAuthenticationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

class PBXProfileController {

    private val _state = MutableStateFlow(PBXProfileState())
    val state: StateFlow<PBXProfileState> = _state.asStateFlow()

    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread,
     * so the first refresh can land before start returns.
     */
    private val scope =
        CoroutineScope(Dispatchers.Main.immediate)

    private var runtimeJob:
            Job? = null

    private var authenticationJob:
            Job? = null

    fun start() {

        // A non-null job means the controller is already running, and only stop clears both, so a
        // second start does not add a second polling loop.
        if (
            runtimeJob != null ||
            authenticationJob != null
        ) {
            return
        }

        val authenticationState =
            BrowserManager
                .getAccountAuthenticationState()

        authenticationJob =
            if (
                authenticationState != null
            ) {

                // Each value the flow emits replaces the authentication field. The account session
                // is re-read along with it.
                scope.launch {

                    authenticationState
                        .collectLatest {

                            updateAuthentication(it)
                        }
                }
            } else {

                // No authentication source: publish a default state once
                scope.launch {

                    updateAuthentication(
                        AccountAuthenticationState()
                    )
                }
            }

        runtimeJob =
            scope.launch {

                // The loop never breaks on its own. It ends only when cancellation reaches it at
                // delay.
                while (true) {

                    refreshRuntime()

                    delay(
                        RUNTIME_REFRESH_INTERVAL_MS
                    )
                }
            }
    }

    fun stop() {

        runtimeJob?.cancel()
        authenticationJob?.cancel()

        // Clearing the references lets the guard in start pass on the next call.
        runtimeJob = null
        authenticationJob = null
    }

    fun dispatch(
        action: PBXProfileAction
    ) {

        when (action) {

            PBXProfileAction.RefreshRuntime -> {

                // This runs synchronously on the caller's thread rather than inside the scope.
                refreshRuntime()
            }

            PBXProfileAction.StartAuthentication -> {

                scope.launch {

                    BrowserManager
                        .startAccountAuthentication()
                }
            }
        }
    }

    /**
     * Each tab field falls back separately. For example, a live tab with a null title but a
     * selected UI state titled "Home" gives the live tab's id and url with the title "Home".
     */
    private fun refreshRuntime() {

        val activeBrowserTab =
            BrowserManager.getActiveTab()

        val activeTabState =
            BrowserManager.tabUiStates()
                .firstOrNull {

                    it.isSelected
                }

        val deviceIdentity =
            BrowserManager
                .getDeviceIdentity()

        val runtime =
            BrowserManager.getRuntime()

        val accountSessionState =
            BrowserManager
                .getAccountSessionState()

        // Tab details come from the live tab, falling back to the selected UI state
        _state.value =
            _state.value.copy(

                accountSession =
                    accountSessionState
                        ?.session,

                deviceIdentity =
                    deviceIdentity,

                runtimeAvailable =
                    runtime != null,

                activeTabId =
                    activeBrowserTab?.id
                        ?: activeTabState?.id,

                currentUrl =
                    activeBrowserTab?.url
                        ?: activeTabState?.url,

                pageTitle =
                    activeBrowserTab?.title
                        ?: activeTabState?.title,

                totalTabs =
                    BrowserManager.totalTabs(),

                lastUpdatedAt =
                    System.currentTimeMillis()
            )
    }

    /**
     * Only authentication, accountSession and lastUpdatedAt change here. The runtime and tab
     * fields keep the values from the last refreshRuntime.
     */
    private fun updateAuthentication(
        authentication:
        AccountAuthenticationState
    ) {

        val accountSessionState =
            BrowserManager
                .getAccountSessionState()

        _state.value =
            _state.value.copy(

                authentication =
                    authentication,

                accountSession =
                    accountSessionState
                        ?.session,

                lastUpdatedAt =
                    System.currentTimeMillis()
            )
    }

    fun destroy() {

        stop()

        // Once the scope is cancelled, any later start or dispatch launches coroutines that never
        // run.
        scope.cancel()
    }

    companion object {

        private const val
        /**
         * This is the pause in milliseconds after each poll. It is not a fixed period, because the
         * time refreshRuntime takes adds to it.
         */
        RUNTIME_REFRESH_INTERVAL_MS =
            500L
    }
}
