/*
 * Declares the suspend calls for a device-bound account sign-in flow, each taking the
 * DeviceIdentity and answering with an AccountSessionResult instead of a plain value. authorize
 * takes a LoginTicket and exchangeToken an AuthorizationCode, both of which Success can carry, so
 * callers pass those values from one result into the next call.
 */
package com.zalrelia.browser.browser.accountsession

import com.zalrelia.browser.browser.devicesession.DeviceIdentity

interface AccountSessionApi {

    suspend fun identifyDevice(identity: DeviceIdentity): AccountSessionResult

    suspend fun login(
        identity: DeviceIdentity,
        identifier: String,
        password: String,
        service: String
    ): AccountSessionResult

    /**
     * The loginTicket here is the kind a prior Success result can hold.
     */
    suspend fun authorize(
        identity: DeviceIdentity,
        accountId: String,
        loginTicket: LoginTicket,
        service: String,
        redirectUri: String
    ): AccountSessionResult

    suspend fun exchangeToken(
        identity: DeviceIdentity,
        authorizationCode: AuthorizationCode,
        service: String,
        redirectUri: String
    ): AccountSessionResult

    suspend fun confirmAccount(
        identity: DeviceIdentity,
        accountId: String,
        identifier: String,
        password: String,
        service: String
    ): AccountSessionResult

    /**
     * Needs only accountId and service, with no identifier or password, unlike login and
     * confirmAccount.
     */
    suspend fun requestAutomaticLogin(
        identity: DeviceIdentity,
        accountId: String,
        service: String
    ): AccountSessionResult

    suspend fun validateSession(
        identity: DeviceIdentity,
        session: AccountSession
    ): AccountSessionResult

    suspend fun logout(
        identity: DeviceIdentity,
        session: AccountSession
    ): AccountSessionResult
}
