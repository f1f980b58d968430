/*
 * Immutable value pairing an authorization string with its device, account and service
 * identifiers.
 */
package com.zalrelia.browser.browser.account.auth

data class PBXDeviceAuthorization(
    val authorization: String,
    val deviceId: String,
    val accountId: String,
    val service: String
)
