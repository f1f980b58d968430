/*
 * Keeps a persisted device identity and an in-memory snapshot of the device's session status, and
 * keeps that snapshot in step with a remote device API. Each API call first makes sure an identity
 * exists, reading it from memory, then from storage, and creating and saving a new one only as a
 * last resort. A Success result overwrites the snapshot's registration, recognition, confidence,
 * login and account fields and stamps it with the current time. A Failure leaves the snapshot
 * unchanged and is returned to the caller.
 */
package com.zalrelia.browser.browser.devicesession

import android.content.Context
import com.zalrelia.browser.browser.BrowserInfo

class DeviceSessionManager(
    context: Context,
    private val api: DeviceSessionApi
) {
    private val applicationContext = context.applicationContext
    private val storage = DeviceSessionStorage(applicationContext)

    /**
     * The snapshot is only ever replaced as a whole, through copy or a fresh default instance, so
     * a reference a caller holds does not change underneath it.
     */
    var state: DeviceSessionState = DeviceSessionState()
        private set

    /**
     * A stored identity wins; otherwise a new one is built from the app version and saved before
     * the state is updated, so the next launch loads it instead of creating another.
     */
    fun initialize(): DeviceSessionState {
        val identity = storage.loadIdentity()
        if (identity != null) {
            state = state.copy(initialized = true, identity = identity)
            return state
        }

        val createdIdentity = DeviceIdentity.create(applicationContext, BrowserInfo.VERSION)
        storage.saveIdentity(createdIdentity)
        state = state.copy(initialized = true, identity = createdIdentity)
        return state
    }

    /**
     * The returned result comes from the final lookup, not from bootstrap, so a successful
     * bootstrap still reports whatever the second findDevice says.
     */
    suspend fun ensureDeviceRegistered(): DeviceSessionResult {
        ensureIdentity()
            ?: return DeviceSessionResult.Failure("Device identity is unavailable")

        val existingDeviceResult = findDevice()
        // A Failure from this first lookup is not returned; it falls through to bootstrap, as does
        // a Success with registered false.
        if (existingDeviceResult is DeviceSessionResult.Success && existingDeviceResult.registered) {
            return existingDeviceResult
        }

        val bootstrapResult = bootstrapDevice()
        if (bootstrapResult is DeviceSessionResult.Failure) {
            return bootstrapResult
        }

        return findDevice()
    }

    /**
     * Unlike ensureIdentity, this never creates an identity and returns null when neither memory
     * nor storage has one.
     */
    fun getIdentity(): DeviceIdentity? {
        val current = state.identity
        if (current != null) {
            return current
        }

        val persisted = storage.loadIdentity()
        if (persisted != null) {
            // Caching the loaded identity here means later calls skip storage.
            state = state.copy(initialized = true, identity = persisted)
        }
        return persisted
    }

    fun ensureIdentity(): DeviceIdentity? {
        return getIdentity() ?: initialize().identity
    }

    suspend fun bootstrapDevice(): DeviceSessionResult {
        val identity = ensureIdentity()
            ?: return DeviceSessionResult.Failure("Device identity is unavailable")

        val result = api.bootstrapDevice(identity)
        when (result) {
            is DeviceSessionResult.Success -> {
                // The same field mapping is repeated in registerDevice and findDevice, so a new
                // Success field must be copied in all three places.
                state = state.copy(
                    initialized = true,
                    registered = result.registered,
                    deviceRecognized = result.deviceRecognized,
                    confidence = result.confidence,
                    confidenceScore = result.confidenceScore,
                    automaticLoginAllowed = result.automaticLoginAllowed,
                    accounts = result.accounts,
                    lastVerifiedAt = System.currentTimeMillis(),
                    lastSyncedAt = System.currentTimeMillis()
                )
            }

            is DeviceSessionResult.Failure -> Unit
        }
        return result
    }

    suspend fun registerDevice(): DeviceSessionResult {
        val identity = ensureIdentity()
            ?: return DeviceSessionResult.Failure("Device identity is unavailable")

        val result = api.registerDevice(identity)
        when (result) {
            is DeviceSessionResult.Success -> {
                state = state.copy(
                    initialized = true,
                    registered = result.registered,
                    deviceRecognized = result.deviceRecognized,
                    confidence = result.confidence,
                    confidenceScore = result.confidenceScore,
                    automaticLoginAllowed = result.automaticLoginAllowed,
                    accounts = result.accounts,
                    lastVerifiedAt = System.currentTimeMillis(),
                    lastSyncedAt = System.currentTimeMillis()
                )
            }

            is DeviceSessionResult.Failure -> Unit
        }
        return result
    }

    suspend fun findDevice(): DeviceSessionResult {
        val identity = ensureIdentity()
            ?: return DeviceSessionResult.Failure("Device identity is unavailable")

        val result = api.findDevice(identity)
        when (result) {
            is DeviceSessionResult.Success -> {
                state = state.copy(
                    initialized = true,
                    registered = result.registered,
                    deviceRecognized = result.deviceRecognized,
                    confidence = result.confidence,
                    confidenceScore = result.confidenceScore,
                    automaticLoginAllowed = result.automaticLoginAllowed,
                    accounts = result.accounts,
                    lastVerifiedAt = System.currentTimeMillis(),
                    lastSyncedAt = System.currentTimeMillis()
                )
            }

            is DeviceSessionResult.Failure -> Unit
        }
        return result
    }

    fun clearLocalDeviceData() {
        storage.clear()
        // Because storage is cleared too, the next ensureIdentity call creates and saves a
        // brand-new identity.
        state = DeviceSessionState()
    }
}
