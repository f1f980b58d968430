/*
 * Immutable record of one account's session for a service, with its expiry and optional contact
 * details.
 */
package com.zalrelia.browser.browser.accountsession

data class AccountSession(
    val accountId: String,
    val accountName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val service: String,
    val sessionId: String,
    val expiresAt: Long,
    val lastSyncedAt: Long? = null
)
