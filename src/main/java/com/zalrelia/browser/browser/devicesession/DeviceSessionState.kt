/*
 * Immutable snapshot of a device session; every default describes an empty session, with no
 * identity, accounts, confidence or timestamps.
 */
package com.zalrelia.browser.browser.devicesession

data class DeviceSessionState(
    val initialized: Boolean = false,
    val registered: Boolean = false,
    val deviceRecognized: Boolean = false,
    val identity: DeviceIdentity? = null,
    val confidence: DeviceConfidence = DeviceConfidence.NONE,
    val confidenceScore: Int = 0,
    val automaticLoginAllowed: Boolean = false,
    val accounts: List<PBXAccount> = emptyList(),
    val lastVerifiedAt: Long? = null,
    val lastSyncedAt: Long? = null,
)
