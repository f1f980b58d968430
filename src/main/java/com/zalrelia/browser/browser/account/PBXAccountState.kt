/*
 * Immutable account and session snapshot. Every string defaults to "" and isAuthenticated to
 * false. PBXAccountState() is the fallback used when nothing is stored and after clearing.
 */
package com.zalrelia.browser.browser.account

data class PBXAccountState(
    val isAuthenticated: Boolean = false,
    val accountId: String = "",
    val accountName: String = "",
    val email: String = "",
    val phone: String = "",
    val sessionId: String = "",
    val service: String = "",
    val sessionStatus: String = "",
    val sessionCreatedAt: String = "",
    val sessionExpiresAt: String = "",
    val lastUsedAt: String = ""
)
