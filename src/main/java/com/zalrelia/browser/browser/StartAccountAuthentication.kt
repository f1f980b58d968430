/*
 * Starts automatic login by passing the device identity to the controller and returning the
 * controller's session result as is.
 */
package com.zalrelia.browser.browser

import com.zalrelia.browser.browser.accountsession.AccountAuthenticationController
import com.zalrelia.browser.browser.accountsession.AccountSessionResult
import com.zalrelia.browser.browser.devicesession.DeviceIdentity

internal suspend fun startAccountAuthentication(
    controller: AccountAuthenticationController,
    identity: DeviceIdentity,
): AccountSessionResult = controller.automaticLogin(identity)
