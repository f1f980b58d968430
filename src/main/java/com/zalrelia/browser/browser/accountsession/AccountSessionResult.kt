/*
 * Models every outcome of an AccountSessionApi call, so callers branch on one sealed type whose
 * variants either carry data or ask for account selection, confirmation or manual login.
 */
package com.zalrelia.browser.browser.accountsession

import com.zalrelia.browser.browser.devicesession.PBXAccount

sealed class AccountSessionResult {

    /**
     * Every field has a default, so one class carries whichever session, ticket, code or accounts
     * a call returns.
     */
    data class Success(
        val session: AccountSession? = null,
        val loginTicket: LoginTicket? = null,
        val authorizationCode: AuthorizationCode? = null,
        val accounts: List<PBXAccount> = emptyList(),
        val decision: AccountSessionDecision = AccountSessionDecision.NONE
    ) : AccountSessionResult()

    data class Failure(
        val message: String,
        val decision: AccountSessionDecision = AccountSessionDecision.NONE
    ) : AccountSessionResult()

    data class AccountSelectionRequired(
        val accounts: List<PBXAccount>
    ) : AccountSessionResult()

    data class AccountConfirmationRequired(
        val account: PBXAccount
    ) : AccountSessionResult()

    /**
     * Carries no data, so one shared instance serves everywhere.
     */
    data object ManualLoginRequired : AccountSessionResult()
}
