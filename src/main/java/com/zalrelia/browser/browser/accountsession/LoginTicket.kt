/*
 * A login ticket value tied to one account and service, with an expiry.
 */
package com.zalrelia.browser.browser.accountsession

data class LoginTicket(
    val value: String,
    val accountId: String,
    val service: String,
    val expiresAt: Long,
)
