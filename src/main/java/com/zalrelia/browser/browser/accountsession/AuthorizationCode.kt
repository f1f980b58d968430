/*
 * An authorization code value bound to one account and service, with an expiry.
 */
package com.zalrelia.browser.browser.accountsession

data class AuthorizationCode(
    val value: String,
    val accountId: String,
    val service: String,
    val expiresAt: Long,
)
