/*
 * Holds a snapshot of the sign-in flow. Its defaults are the IDLE start that reset restores.
 */
package com.zalrelia.browser.browser.accountsession

import com.zalrelia.browser.browser.devicesession.PBXAccount

data class AccountAuthenticationState(
    val mode: AccountAuthenticationMode = AccountAuthenticationMode.IDLE,
    val accounts: List<PBXAccount> = emptyList(),
    val selectedAccount: PBXAccount? = null,
    val loading: Boolean = false,
    val errorMessage: String? = null
)
