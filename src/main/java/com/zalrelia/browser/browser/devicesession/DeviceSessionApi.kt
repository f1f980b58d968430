package com.zalrelia.browser.browser.devicesession

/**
 * Every call returns a DeviceSessionResult instead of throwing.
 */
interface DeviceSessionApi {
    /** Bootstraps this device with the device service. */
    suspend fun bootstrapDevice(identity: DeviceIdentity): DeviceSessionResult

    /** Registers this device with the device service. */
    suspend fun registerDevice(identity: DeviceIdentity): DeviceSessionResult

    /** Asks the device service for a matching device identity. */
    suspend fun findDevice(identity: DeviceIdentity): DeviceSessionResult
}
