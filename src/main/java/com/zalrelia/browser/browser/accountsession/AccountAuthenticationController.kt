/*
 * Drives an account sign-in flow as a series of immutable state snapshots, each step replacing the
 * whole state with a copy. A device lookup result picks the starting mode through
 * processDeviceResult. selectAccount, clearAccountSelection and useAnotherAccount then move
 * between selection, confirmation and manual entry without any network call. The suspend methods
 * call AccountSessionManager and pass its result to processAuthenticationResult, which sets the
 * next mode. Input checks go through fail, which records the error, clears loading and leaves the
 * mode as it was.
 */
package com.zalrelia.browser.browser.accountsession

import com.zalrelia.browser.browser.devicesession.DeviceIdentity
import com.zalrelia.browser.browser.devicesession.DeviceSessionManager
import com.zalrelia.browser.browser.devicesession.DeviceSessionResult
import com.zalrelia.browser.browser.devicesession.PBXAccount

class AccountAuthenticationController(
    private val accountSessionManager: AccountSessionManager,
    private val deviceSessionManager: DeviceSessionManager
) {
    /**
     * Callers can read the state but cannot set it; every change is made by the methods below.
     */
    var state: AccountAuthenticationState = AccountAuthenticationState()
        private set

    /**
     * Checks run in a fixed order: unregistered, then automatic login, then the account list. For
     * example, a registered device with automatic login off and two accounts lands in
     * ACCOUNT_SELECTION with nothing selected.
     */
    fun processDeviceResult(result: DeviceAuthenticationInput): AccountAuthenticationState {
        if (!result.registered) {
            state = state.copy(
                mode = AccountAuthenticationMode.MANUAL_LOGIN,
                accounts = emptyList(),
                selectedAccount = null,
                loading = false,
                errorMessage = null
            )
            return state
        }

        // Only the first account is used. Loading is set to true before any request starts, and
        // automaticLogin later requires the AUTOMATIC_LOGIN mode set here.
        if (result.automaticLoginAllowed) {
            val account = result.accounts.firstOrNull()
            if (account == null) {
                state = state.copy(
                    mode = AccountAuthenticationMode.MANUAL_LOGIN,
                    accounts = emptyList(),
                    selectedAccount = null,
                    loading = false,
                    errorMessage = null
                )
                return state
            }

            state = state.copy(
                mode = AccountAuthenticationMode.AUTOMATIC_LOGIN,
                accounts = result.accounts,
                selectedAccount = account,
                loading = true,
                errorMessage = null
            )
            return state
        }

        state = if (result.accounts.isNotEmpty()) {
            state.copy(
                mode = AccountAuthenticationMode.ACCOUNT_SELECTION,
                accounts = result.accounts,
                selectedAccount = null,
                loading = false,
                errorMessage = null
            )
        } else {
            state.copy(
                mode = AccountAuthenticationMode.MANUAL_LOGIN,
                accounts = emptyList(),
                selectedAccount = null,
                loading = false,
                errorMessage = null
            )
        }
        return state
    }

    /**
     * Membership is checked by accountId only. The passed object, not the stored one, becomes
     * selectedAccount. An unknown id keeps the current mode and only sets an error.
     */
    fun selectAccount(account: PBXAccount): AccountAuthenticationState {
        val existing = state.accounts.firstOrNull { it.accountId == account.accountId }
        if (existing == null) {
            state = state.copy(errorMessage = "Invalid account selection")
            return state
        }

        state = state.copy(
            mode = AccountAuthenticationMode.ACCOUNT_CONFIRMATION,
            selectedAccount = account,
            loading = false,
            errorMessage = null
        )
        return state
    }

    /**
     * Goes back to the list when one is known; otherwise it falls back to manual entry.
     */
    fun clearAccountSelection(): AccountAuthenticationState {
        state = state.copy(
            mode = if (state.accounts.isNotEmpty()) AccountAuthenticationMode.ACCOUNT_SELECTION else AccountAuthenticationMode.MANUAL_LOGIN,
            selectedAccount = null,
            loading = false,
            errorMessage = null
        )
        return state
    }

    suspend fun automaticLogin(identity: DeviceIdentity): AccountSessionResult {
        // The missing-account check runs first, so its message wins when both conditions fail.
        val account = state.selectedAccount ?: return fail("No account is available for automatic login")
        if (state.mode != AccountAuthenticationMode.AUTOMATIC_LOGIN) {
            return fail("Automatic login is not authorized")
        }

        state = state.copy(loading = true, errorMessage = null)
        val result = accountSessionManager.automaticLogin(identity, account.accountId)
        processAuthenticationResult(result)
        return result
    }

    suspend fun confirmSelectedAccount(
        identity: DeviceIdentity,
        identifier: String,
        password: String
    ): AccountSessionResult {
        val account = state.selectedAccount ?: return fail("Please select an account")
        if (identifier.isBlank()) return fail("Email or phone is required")
        if (password.isBlank()) return fail("Password is required")

        state = state.copy(loading = true, errorMessage = null)
        // The account id comes from the stored selection; identifier and password are sent
        // unchanged.
        var result = accountSessionManager.confirmAccount(identity, account.accountId, identifier, password)
        // The expired case is found by matching the message text, ignoring case. A failure with
        // different wording is not retried.
        if (result is AccountSessionResult.Failure && result.message.contains("Device verification has expired", ignoreCase = true)) {
            // Refresh the device verification and retry the confirmation once
            val findResult = deviceSessionManager.findDevice()
            // On this early return, processAuthenticationResult is skipped, so the first
            // confirmation failure is never written to state; only the lookup message is.
            if (findResult is DeviceSessionResult.Failure) {
                return fail(findResult.message)
            }
            val refreshedIdentity = deviceSessionManager.getIdentity() ?: return fail("Device identity is unavailable")
            // The retry's result is final, whatever its outcome; the caller's identity argument is
            // not replaced.
            result = accountSessionManager.confirmAccount(refreshedIdentity, account.accountId, identifier, password)
        }

        processAuthenticationResult(result)
        return result
    }

    suspend fun manualLogin(
        identity: DeviceIdentity,
        identifier: String,
        password: String
    ): AccountSessionResult {
        if (identifier.isBlank()) return fail("Email or phone is required")
        if (password.isBlank()) return fail("Password is required")

        // The mode is forced to manual before the request, so a failure leaves the manual form in
        // place.
        state = state.copy(mode = AccountAuthenticationMode.MANUAL_LOGIN, loading = true, errorMessage = null)
        val result = accountSessionManager.login(identity, identifier, password)
        processAuthenticationResult(result)
        return result
    }

    fun useAnotherAccount(): AccountAuthenticationState {
        // The accounts list is kept, so clearAccountSelection can later return to the selection
        // list.
        state = state.copy(
            mode = AccountAuthenticationMode.MANUAL_LOGIN,
            selectedAccount = null,
            loading = false,
            errorMessage = null
        )
        return state
    }

    /**
     * Maps each session result to the next state. The `when` covers five result types, and loading
     * is cleared in every branch.
     */
    private fun processAuthenticationResult(result: AccountSessionResult) {
        when (result) {
            is AccountSessionResult.Success -> {
                state = if (result.session != null) {
                    state.copy(
                        mode = AccountAuthenticationMode.AUTHENTICATED,
                        loading = false,
                        errorMessage = null
                    )
                } else {
                    // A success without a session clears loading but leaves the mode unchanged.
                    state.copy(loading = false, errorMessage = null)
                }
            }
            is AccountSessionResult.AccountSelectionRequired -> {
                // The server's list replaces any accounts known from the device lookup.
                state = state.copy(
                    mode = AccountAuthenticationMode.ACCOUNT_SELECTION,
                    accounts = result.accounts,
                    selectedAccount = null,
                    loading = false,
                    errorMessage = null
                )
            }
            is AccountSessionResult.AccountConfirmationRequired -> {
                // The current accounts list is left as is; only the selection comes from the
                // result.
                state = state.copy(
                    mode = AccountAuthenticationMode.ACCOUNT_CONFIRMATION,
                    selectedAccount = result.account,
                    loading = false,
                    errorMessage = null
                )
            }
            is AccountSessionResult.ManualLoginRequired -> {
                state = state.copy(
                    mode = AccountAuthenticationMode.MANUAL_LOGIN,
                    selectedAccount = null,
                    loading = false,
                    errorMessage = null
                )
            }
            is AccountSessionResult.Failure -> {
                // Mode and selection stay as they are, so the same step can be tried again.
                state = state.copy(loading = false, errorMessage = result.message)
            }
        }
    }

    private fun fail(message: String): AccountSessionResult {
        state = state.copy(loading = false, errorMessage = message)
        return AccountSessionResult.Failure(message)
    }

    /**
     * Restores IDLE with no accounts, no selection and no error.
     */
    fun reset(): AccountAuthenticationState {
        state = AccountAuthenticationState()
        return state
    }
}
