/*
 * Passes the device identity, chosen account identifier and password to the controller's
 * selected-account confirmation and returns its session result unchanged.
 */
package com.zalrelia.browser.browser

import com.zalrelia.browser.browser.accountsession.AccountAuthenticationController
import com.zalrelia.browser.browser.accountsession.AccountSessionResult
import com.zalrelia.browser.browser.devicesession.DeviceIdentity

/**
 * Nothing here checks for an empty identifier or password.
 */
internal suspend fun confirmAuthenticationAccountResult(
    controller: AccountAuthenticationController,
    identity: DeviceIdentity,
    selectedIdentifier: String,
    password: String,
): AccountSessionResult = controller.confirmSelectedAccount(
    identity,
    selectedIdentifier,
    password,
)
