/*
 * Outcome of a device-session API call. A bare Success means unrecognized, confidence NONE, score
 * 0, no automatic login and no accounts; Failure carries only a message.
 */
package com.zalrelia.browser.browser.devicesession

sealed class DeviceSessionResult {
    data class Success(
        val registered: Boolean,
        val deviceRecognized: Boolean = false,
        val confidence: DeviceConfidence = DeviceConfidence.NONE,
        val confidenceScore: Int = 0,
        val automaticLoginAllowed: Boolean = false,
        val accounts: List<PBXAccount> = emptyList()
    ) : DeviceSessionResult()

    data class Failure(
        val message: String
    ) : DeviceSessionResult()
}
