/*
 * Keeps the browser's account sign-in state as one AccountSessionState, which changes replace with
 * a copy, and keeps sessions in AccountSessionStorage. The credential flows (login,
 * confirmAccount, automaticLogin) check their input and call AccountSessionApi. Each then accepts
 * a returned session, records a server decision, or follows a login ticket through
 * authorizeAndExchange, which authorizes and then trades the authorization code for a session.
 * Every accepted session goes through acceptSession, the one place that writes a session to
 * storage and marks the state authenticated. Call initialize first so state reflects stored
 * sessions. Failures go through fail or handleFailure, which set errorMessage without touching the
 * current session.
 */
package com.zalrelia.browser.browser.accountsession

import android.content.Context

import com.zalrelia.browser.browser.devicesession.DeviceIdentity
import com.zalrelia.browser.browser.devicesession.PBXAccount

class AccountSessionManager(
    context: Context,
    private val api: AccountSessionApi,
) {

    /**
     * Only the application context is kept, so the storage can outlive whatever component created
     * the manager.
     */
    private val applicationContext = context.applicationContext
    private val storage = AccountSessionStorage(applicationContext)

    /**
     * Changes always install a fresh copy and only this class can assign it, so a snapshot read
     * before a suspend call does not reflect what that call changes.
     */
    var state = AccountSessionState()
        private set

    fun initialize(): AccountSessionState {
        // The first stored session whose expiresAt is still in the future wins, in whatever order
        // loadAllSessions returns them. Expired entries are skipped but left in storage.
        val session = storage.loadAllSessions().firstOrNull { !it.isExpired() }

        // Available accounts are reset, so a half-finished account selection is never restored.
        // With no live session the decision falls back to NONE.
        state = state.copy(
            initialized = true,
            authenticated = session != null,
            session = session,
            availableAccounts = emptyList(),
            decision = session?.let { AccountSessionDecision.AUTHENTICATED }
                ?: AccountSessionDecision.NONE,
            errorMessage = null,
            lastSyncedAt = session?.lastSyncedAt,
        )

        return state
    }

    fun getSession(): AccountSession? = state.session

    fun getAvailableAccounts(): List<PBXAccount> = state.availableAccounts

    /**
     * Trades an authorization code obtained elsewhere for a session. The checks run in order, and
     * the first blank or expired value returns through fail before any request is sent. For
     * example, a code whose expiresAt equals the current millisecond is already rejected because
     * the comparison is <=. The service defaults to the one carried by the code.
     */
    suspend fun exchangeAuthorizationCode(
        identity: DeviceIdentity,
        authorizationCode: AuthorizationCode,
        service: String = authorizationCode.service,
    ): AccountSessionResult {

        clearError()

        if (identity.deviceId.isBlank()) {
            return fail("Device identity is invalid")
        }

        if (authorizationCode.value.isBlank()) {
            return fail("Authorization code is required")
        }

        if (authorizationCode.accountId.isBlank()) {
            return fail("Authorization code account is missing")
        }

        if (service.isBlank()) {
            return fail("Authentication service is required")
        }

        if (authorizationCode.expiresAt <= System.currentTimeMillis()) {
            return fail("Authorization code has expired")
        }

        val result = api.exchangeToken(
            identity = identity,
            authorizationCode = authorizationCode,
            service = service,
            redirectUri = DEFAULT_REDIRECT_URI,
        )

        when (result) {
            is AccountSessionResult.Success -> {
                // A Success without a session cannot be accepted, so it becomes a Failure instead
                // of leaving the state looking unchanged.
                val session = result.session
                    ?: return fail("Account session was not returned")

                return acceptSession(session)
            }

            else -> {
                // Non-Success results only set errorMessage here, using the generic text for kinds
                // other than Failure, and state.decision keeps its old value.
                handleFailure(result)
                return result
            }
        }
    }

    /**
     * Maps a server decision onto state with no request and no storage write. Every branch marks
     * the state initialized and stamps lastSyncedAt. Only the Success branch can leave
     * authenticated true, and only when it carries a session. ManualLoginRequired and Failure keep
     * the previous availableAccounts, while selection replaces them and confirmation sets them to
     * a one-element list.
     */
    fun processDeviceDecision(
        result: AccountSessionResult,
    ): AccountSessionState {

        when (result) {
            is AccountSessionResult.AccountSelectionRequired -> {
                state = state.copy(
                    initialized = true,
                    authenticated = false,
                    session = null,
                    availableAccounts = result.accounts,
                    decision = AccountSessionDecision.ACCOUNT_SELECTION,
                    errorMessage = null,
                    lastSyncedAt = System.currentTimeMillis(),
                )

                return state
            }

            is AccountSessionResult.AccountConfirmationRequired -> {
                state = state.copy(
                    initialized = true,
                    authenticated = false,
                    session = null,
                    availableAccounts = listOf(result.account),
                    decision = AccountSessionDecision.ACCOUNT_CONFIRMATION,
                    errorMessage = null,
                    lastSyncedAt = System.currentTimeMillis(),
                )

                return state
            }

            is AccountSessionResult.ManualLoginRequired -> {
                state = state.copy(
                    initialized = true,
                    authenticated = false,
                    session = null,
                    decision = AccountSessionDecision.MANUAL_LOGIN,
                    errorMessage = null,
                    lastSyncedAt = System.currentTimeMillis(),
                )

                return state
            }

            is AccountSessionResult.Success -> {
                // Unlike acceptSession, this branch does not save the session to storage, so this
                // class does not persist a session adopted here.
                state = state.copy(
                    initialized = true,
                    authenticated = result.session != null,
                    session = result.session,
                    availableAccounts = result.accounts,
                    decision = result.decision,
                    errorMessage = null,
                    lastSyncedAt = System.currentTimeMillis(),
                )

                return state
            }

            is AccountSessionResult.Failure -> {
                state = state.copy(
                    initialized = true,
                    authenticated = false,
                    session = null,
                    decision = AccountSessionDecision.NONE,
                    errorMessage = result.message,
                    lastSyncedAt = System.currentTimeMillis(),
                )

                return state
            }
        }
    }

    /**
     * Asks the server to sign in to accountId without credentials. A returned session is accepted
     * at once, a Success with neither session nor ticket only records its decision, and a ticket
     * continues through authorizeAndExchange.
     */
    suspend fun automaticLogin(
        identity: DeviceIdentity,
        accountId: String,
        service: String = DEFAULT_SERVICE,
    ): AccountSessionResult {

        clearError()

        if (accountId.isBlank()) {
            return fail("Account ID is required")
        }

        val result = api.requestAutomaticLogin(
            identity = identity,
            accountId = accountId,
            service = service,
        )

        // Non-Success results skip processDeviceDecision, so a selection or confirmation request
        // here leaves state.decision as it was and only sets errorMessage.
        if (result !is AccountSessionResult.Success) {
            handleFailure(result)
            return result
        }

        val session = result.session

        if (session != null) {
            return acceptSession(session)
        }

        val loginTicket = result.loginTicket

        if (loginTicket == null) {
            // Only the decision changes, so any earlier session and its authenticated flag stay
            // current.
            state = state.copy(
                decision = result.decision,
                errorMessage = null,
            )

            return result
        }

        // From here on the ticket's own accountId and service are used, and the accountId and
        // service arguments of this call are not passed on.
        return authorizeAndExchange(
            identity = identity,
            accountId = loginTicket.accountId,
            loginTicket = loginTicket,
            service = loginTicket.service,
        )
    }

    /**
     * Confirms a suggested account with credentials. The three blank checks run in order before
     * the request, so a blank accountId is reported even when the password is also blank.
     */
    suspend fun confirmAccount(
        identity: DeviceIdentity,
        accountId: String,
        identifier: String,
        password: String,
        service: String = DEFAULT_SERVICE,
    ): AccountSessionResult {

        clearError()

        if (accountId.isBlank()) {
            return fail("Account ID is required")
        }

        if (identifier.isBlank()) {
            return fail("Email or phone is required")
        }

        if (password.isBlank()) {
            return fail("Password is required")
        }

        val result = api.confirmAccount(
            identity = identity,
            accountId = accountId,
            identifier = identifier,
            password = password,
            service = service,
        )

        android.util.Log.d("PBX_AUTH", "CONFIRM RESULT: ${result.javaClass.simpleName}")

        if (result !is AccountSessionResult.Success) {
            handleFailure(result)
            return result
        }

        // A session takes priority over a ticket, the same order as in login and automaticLogin.
        val loginTicket = result.loginTicket
        val session = result.session

        if (session != null) {
            return acceptSession(session)
        }

        if (loginTicket == null) {
            state = state.copy(
                decision = result.decision,
                errorMessage = null,
            )

            return result
        }

        android.util.Log.d(
            "PBX_AUTH",
            "CONFIRM: starting authorizeAndExchange",
        )

        return authorizeAndExchange(
            identity = identity,
            accountId = loginTicket.accountId,
            loginTicket = loginTicket,
            service = loginTicket.service,
        )
    }

    /**
     * Plain credential sign-in with the same three outcomes as automaticLogin: an accepted
     * session, a decision-only Success, or a ticket handed to authorizeAndExchange.
     */
    suspend fun login(
        identity: DeviceIdentity,
        identifier: String,
        password: String,
        service: String = DEFAULT_SERVICE,
    ): AccountSessionResult {

        clearError()

        if (identifier.isBlank()) {
            return fail("Email or phone is required")
        }

        if (password.isBlank()) {
            return fail("Password is required")
        }

        val result = api.login(
            identity = identity,
            identifier = identifier,
            password = password,
            service = service,
        )

        if (result !is AccountSessionResult.Success) {
            handleFailure(result)
            return result
        }

        val session = result.session

        if (session != null) {
            return acceptSession(session)
        }

        val loginTicket = result.loginTicket

        if (loginTicket == null) {
            state = state.copy(
                decision = result.decision,
                errorMessage = null,
            )

            return result
        }

        return authorizeAndExchange(
            identity = identity,
            accountId = loginTicket.accountId,
            loginTicket = loginTicket,
            service = loginTicket.service,
        )
    }

    /**
     * Second half of every ticket-based flow, made of one authorize request and then at most one
     * token exchange. Device decisions go to processDeviceDecision, which also clears the
     * in-memory session. A session returned directly by authorize skips the exchange.
     */
    private suspend fun authorizeAndExchange(
        identity: DeviceIdentity,
        accountId: String,
        loginTicket: LoginTicket,
        service: String,
    ): AccountSessionResult {

        android.util.Log.d("PBX_AUTH", "AUTHORIZE: starting")

        val authorizeResult = api.authorize(
            identity = identity,
            accountId = accountId,
            loginTicket = loginTicket,
            service = service,
            redirectUri = DEFAULT_REDIRECT_URI,
        )

        android.util.Log.d(
            "PBX_AUTH",
            "AUTHORIZE RESULT: ${authorizeResult.javaClass.simpleName}",
        )

        // Every branch except Success returns early, so below this point authorizeResult is
        // smart-cast to Success.
        when (authorizeResult) {
            is AccountSessionResult.Failure -> {
                handleFailure(authorizeResult)
                return authorizeResult
            }

            is AccountSessionResult.AccountSelectionRequired -> {
                processDeviceDecision(authorizeResult)
                return authorizeResult
            }

            is AccountSessionResult.AccountConfirmationRequired -> {
                processDeviceDecision(authorizeResult)
                return authorizeResult
            }

            is AccountSessionResult.ManualLoginRequired -> {
                processDeviceDecision(authorizeResult)
                return authorizeResult
            }

            is AccountSessionResult.Success -> Unit
        }

        val directSession = authorizeResult.session

        if (directSession != null) {
            android.util.Log.d(
                "PBX_AUTH",
                "AUTHORIZE: server returned session directly",
            )

            return acceptSession(directSession)
        }

        val authorizationCode = authorizeResult.authorizationCode

        android.util.Log.d(
            "PBX_AUTH",
            "AUTHORIZE SUCCESS: " +
                "authorizationCodePresent=${authorizationCode != null}",
        )

        // With neither a session nor a code the flow cannot continue, so it ends as a Failure.
        if (authorizationCode == null) {
            android.util.Log.d(
                "PBX_AUTH",
                "AUTHORIZE FAILED: authorization code was not returned",
            )

            return fail("Authorization code was not returned")
        }

        android.util.Log.d("PBX_AUTH", "TOKEN EXCHANGE: starting")

        // The exchange reuses the service and redirect URI of the authorize request.
        val exchangeResult = api.exchangeToken(
            identity = identity,
            authorizationCode = authorizationCode,
            service = service,
            redirectUri = DEFAULT_REDIRECT_URI,
        )

        android.util.Log.d(
            "PBX_AUTH",
            "TOKEN EXCHANGE RESULT: ${exchangeResult.javaClass.simpleName}",
        )

        when (exchangeResult) {
            is AccountSessionResult.Success -> {
                val session = exchangeResult.session

                if (session == null) {
                    android.util.Log.d(
                        "PBX_AUTH",
                        "TOKEN EXCHANGE FAILED: session was not returned",
                    )

                    return fail("Account session was not returned")
                }

                android.util.Log.d(
                    "PBX_AUTH",
                    "TOKEN EXCHANGE SUCCESS: session received",
                )

                return acceptSession(session)
            }

            else -> {
                handleFailure(exchangeResult)
                return exchangeResult
            }
        }
    }

    /**
     * Reads one stored session for this account and service pair. An expired one is deleted from
     * storage and, if it is the current session, dropped from state, so an expired session is
     * never returned. The decision and errorMessage are left as they are.
     */
    fun loadSession(
        accountId: String,
        service: String = DEFAULT_SERVICE,
    ): AccountSession? {
        val session = storage.loadSession(accountId, service) ?: return null

        if (session.isExpired()) {
            storage.removeSession(accountId, service)

            if (
                state.session?.accountId == accountId &&
                state.session?.service == service
            ) {
                state = state.copy(
                    authenticated = false,
                    session = null,
                )
            }

            return null
        }

        return session
    }

    /**
     * Asks the server whether a live local session is still valid. A Success with a refreshed
     * session replaces it through acceptSession. A Success without one keeps the local session and
     * marks state authenticated without saving it again.
     */
    suspend fun validateSession(
        identity: DeviceIdentity,
        accountId: String,
        service: String = DEFAULT_SERVICE,
    ): AccountSessionResult {

        // A missing or expired local session fails here without any request.
        val session = loadSession(accountId, service)
            ?: return fail("No local session exists")

        val result = api.validateSession(
            identity = identity,
            session = session,
        )

        if (result is AccountSessionResult.Success) {
            val refreshedSession = result.session

            if (refreshedSession != null) {
                return acceptSession(refreshedSession)
            }

            state = state.copy(
                initialized = true,
                authenticated = true,
                session = session,
                decision = AccountSessionDecision.AUTHENTICATED,
                errorMessage = null,
                lastSyncedAt = System.currentTimeMillis(),
            )

            return result
        }

        // Any non-Success result counts as invalid and deletes the stored session. For example,
        // ManualLoginRequired gives the generic text from resultMessage.
        storage.removeSession(
            accountId = accountId,
            service = service,
        )

        // State is cleared only when it holds this same account and service pair.
        if (
            state.session?.accountId == accountId &&
            state.session?.service == service
        ) {
            state = state.copy(
                authenticated = false,
                session = null,
                decision = AccountSessionDecision.NONE,
                errorMessage = resultMessage(result),
            )
        }

        return result
    }

    /**
     * With accountId null the current in-memory session is logged out. Otherwise the stored
     * session for accountId and service is used.
     */
    suspend fun logout(
        identity: DeviceIdentity,
        accountId: String? = null,
        service: String = DEFAULT_SERVICE,
    ): AccountSessionResult {

        val session = if (accountId != null) {
            storage.loadSession(
                accountId = accountId,
                service = service,
            )
        } else {
            state.session
        }

        if (session == null) {
            // When no session is found no request is sent, and the in-memory session is cleared
            // whichever account it belongs to.
            state = state.copy(
                authenticated = false,
                session = null,
                decision = AccountSessionDecision.NONE,
            )

            return AccountSessionResult.Success(
                decision = AccountSessionDecision.NONE,
            )
        }

        val result = api.logout(
            identity = identity,
            session = session,
        )

        // Storage is cleared whatever the server answered, so a failed remote logout still signs
        // out locally and keeps the Failure message in errorMessage.
        storage.removeSession(
            accountId = session.accountId,
            service = session.service,
        )

        if (
            state.session?.accountId == session.accountId &&
            state.session?.service == session.service
        ) {
            state = state.copy(
                authenticated = false,
                session = null,
                decision = AccountSessionDecision.NONE,
                errorMessage = (result as? AccountSessionResult.Failure)?.message,
            )
        }

        return result
    }

    /**
     * Drops every stored session and the in-memory one. The initialized flag is left as it was.
     */
    fun clearLocalSessions() {
        storage.clear()

        state = state.copy(
            authenticated = false,
            session = null,
            availableAccounts = emptyList(),
            decision = AccountSessionDecision.NONE,
            errorMessage = null,
            lastSyncedAt = System.currentTimeMillis(),
        )
    }

    /**
     * Only path that writes a session to storage. A blank accountId, service or sessionId, or an
     * expiresAt not in the future, becomes a Failure without touching storage or the current
     * session. Otherwise the session is saved and becomes current, and availableAccounts is kept.
     */
    private fun acceptSession(session: AccountSession): AccountSessionResult {

        if (
            session.accountId.isBlank() ||
            session.service.isBlank() ||
            session.sessionId.isBlank()
        ) {
            return fail("Invalid account session")
        }

        if (session.isExpired()) {
            return fail("Account session has expired")
        }

        storage.saveSession(session)

        state = state.copy(
            initialized = true,
            authenticated = true,
            session = session,
            availableAccounts = state.availableAccounts,
            decision = AccountSessionDecision.AUTHENTICATED,
            errorMessage = null,
            lastSyncedAt = System.currentTimeMillis(),
        )

        return AccountSessionResult.Success(
            session = session,
            decision = AccountSessionDecision.AUTHENTICATED,
        )
    }

    /**
     * Sets errorMessage but leaves authenticated, session and decision as they were.
     */
    private fun handleFailure(result: AccountSessionResult) {
        state = state.copy(
            initialized = true,
            errorMessage = resultMessage(result),
        )
    }

    /**
     * Returns a Failure and copies its message into state, so callers can read the error from
     * either.
     */
    private fun fail(message: String): AccountSessionResult {
        state = state.copy(
            initialized = true,
            errorMessage = message,
        )

        return AccountSessionResult.Failure(
            message = message,
        )
    }

    private fun clearError() {
        state = state.copy(
            errorMessage = null,
        )
    }

    /**
     * Only Failure carries a message, and every other result kind gets this fixed text.
     */
    private fun resultMessage(result: AccountSessionResult): String {
        return when (result) {
            is AccountSessionResult.Failure -> result.message
            else -> "Account session operation failed"
        }
    }

    /**
     * Expiry is inclusive and compared in epoch milliseconds: an expiresAt equal to the current
     * time already counts as expired.
     */
    private fun AccountSession.isExpired(): Boolean {
        return expiresAt <= System.currentTimeMillis()
    }

    companion object {
        /**
         * Used by the credential, validation and logout flows when no service is passed.
         * exchangeAuthorizationCode instead defaults to the code's own service.
         */
        private const val DEFAULT_SERVICE = "browser"
        private const val DEFAULT_REDIRECT_URI =
            "https://auth.example/"
    }
}
