/*
 * Snapshot of sign-in status holding the current session, selectable accounts, pending decision
 * and last error; the defaults describe a not-yet-initialized, unauthenticated state.
 */
package com.zalrelia.browser.browser.accountsession

import com.zalrelia.browser.browser.devicesession.PBXAccount

data class AccountSessionState(
    val initialized: Boolean = false,
    val authenticated: Boolean = false,
    val session: AccountSession? = null,
    val availableAccounts: List<PBXAccount> = emptyList(),
    val decision: AccountSessionDecision = AccountSessionDecision.NONE,
    val errorMessage: String? = null,
    val lastSyncedAt: Long? = null
)
