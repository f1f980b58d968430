/*
 * Asks the device session manager to ensure registration, logs the outcome, and on success passes
 * the result to BrowserManager for device authentication. Failure results and thrown exceptions
 * are only logged, so nothing reaches the caller.
 */
package com.zalrelia.browser.browser

import android.util.Log
import com.zalrelia.browser.browser.devicesession.DeviceSessionManager
import com.zalrelia.browser.browser.devicesession.DeviceSessionResult

internal suspend fun initializeDeviceSession(deviceManager: DeviceSessionManager) {
    // runCatching also covers processDeviceAuthentication, so an exception thrown there is logged
    // as a synchronization failure too.
    runCatching {
        Log.d(TAG, "Starting device session synchronization...")
        when (val result = deviceManager.ensureDeviceRegistered()) {
            is DeviceSessionResult.Success -> {
                // These locals only feed the single debug log line below.
                val status = result.registered
                val recognized = result.deviceRecognized
                val confidence = result.confidence
                val score = result.confidenceScore
                val loginAllowed = result.automaticLoginAllowed
                val accountCount = result.accounts.size
                Log.d(
                    TAG,
                    "Device session synchronized: registered=$status " +
                        "recognized=$recognized confidence=$confidence " +
                        "score=$score automaticLogin=$loginAllowed " +
                        "accounts=$accountCount"
                )
                BrowserManager.processDeviceAuthentication(result)
            }
            is DeviceSessionResult.Failure -> Log.e(TAG, "Device session synchronization failed: ${result.message}")
        }
    }.onFailure { error ->
        Log.e(TAG, "Device session synchronization failed", error)
    }
}

/**
 * Private at top level, so this tag is visible only within this file.
 */
private const val TAG = "PBX_DEVICE_SESSION"
