/*
 * Describes a device's authentication state: registration, an optional confidence level and score,
 * whether automatic login is allowed, and its linked accounts.
 */
package com.zalrelia.browser.browser.accountsession

import com.zalrelia.browser.browser.devicesession.DeviceConfidence
import com.zalrelia.browser.browser.devicesession.PBXAccount

data class DeviceAuthenticationInput(
    val registered: Boolean,
    val confidence: DeviceConfidence? = null,
    val confidenceScore: Int? = null,
    val automaticLoginAllowed: Boolean,
    val accounts: List<PBXAccount> = emptyList(),
)
