/*
 * Keeps the current PBXAccountState in memory and mirrors changes into PBXAccountCredentialStore.
 * saveAccount and updateSession force isAuthenticated to true and then persist the result.
 * restoreLocalAccount reloads from storage without writing back. clearAccount resets both memory
 * and storage.
 */
package com.zalrelia.browser.browser.account

import android.content.Context

class PBXAccountManager(
    context: Context
) {

    private val credentialStore =
        PBXAccountCredentialStore(context)

    /**
     * This is read once at construction. A stored isAuthenticated of false stays false here,
     * whereas restoreLocalAccount forces it to true.
     */
    var state:
            PBXAccountState =
        credentialStore.load() ?: PBXAccountState()
        private set

    fun isAuthenticated():
            Boolean {

        return state.isAuthenticated
    }

    fun hasLocalAccount():
            Boolean {

        // This asks storage, not state, so it can be true while isAuthenticated() is false.
        return credentialStore.hasAccount()
    }

    fun saveAccount(
        newState: PBXAccountState
    ) {

        this.state =
            newState.copy(
                isAuthenticated = true
            )

        credentialStore.save(this.state)
    }

    fun updateSession(
        sessionId: String,
        sessionStatus: String,
        sessionCreatedAt: String,
        sessionExpiresAt: String,
        lastUsedAt: String
    ) {

        state =
            state.copy(
                isAuthenticated = true,
                sessionId = sessionId,
                sessionStatus = sessionStatus,
                sessionCreatedAt = sessionCreatedAt,
                sessionExpiresAt = sessionExpiresAt,
                lastUsedAt = lastUsedAt
            )

        credentialStore.save(state)
    }

    fun restoreLocalAccount():
            Boolean {

        // If no account is stored, this returns false and leaves state untouched.
        val stored =
            credentialStore.load()
                ?: return false

        state =
            stored.copy(
                isAuthenticated = true
            )

        return true
    }

    fun clearAccount() {

        state =
            PBXAccountState()

        credentialStore.clear()
    }
}
