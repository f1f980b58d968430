/*
 * Holds the hardware, OS and install details that identify this device to the device service, and
 * builds a snapshot of them from the running system. The factory reads Android's ANDROID_ID and
 * the Build fields, while the device and installation ids come from fresh random UUIDs.
 */
package com.zalrelia.browser.browser.devicesession

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.util.UUID

/**
 * Browser-side model — collected on client, sent to the device service.
 */
data class DeviceIdentity(
    val deviceId: String,
    val installationId: String,
    val androidId: String,         // Settings.Secure.ANDROID_ID
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdkVersion: Int,
    val platform: String,
    val browserVersion: String,
    val macAddress: String? = null,
) {
    companion object {
        /**
         * Each call makes new deviceId and installationId values, so two snapshots of the same
         * device differ in both ids while the system fields match. The application context is
         * used, so the passed context is not held.
         */
        fun create(context: Context, browserVersion: String): DeviceIdentity {
            val appCtx = context.applicationContext
            // A null result or any exception while reading falls back to an empty string, so
            // androidId is never null.
            val androidId = try {
                Settings.Secure.getString(
                    appCtx.contentResolver,
                    Settings.Secure.ANDROID_ID,
                ) ?: ""
            } catch (_: Exception) {
                ""
            }
            return DeviceIdentity(
                deviceId = UUID.randomUUID().toString(),
                installationId = UUID.randomUUID().toString(),
                androidId = androidId,
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                androidVersion = Build.VERSION.RELEASE ?: "",
                sdkVersion = Build.VERSION.SDK_INT,
                platform = "Android",
                browserVersion = browserVersion,
                // macAddress is left null.
            )
        }
    }
}
