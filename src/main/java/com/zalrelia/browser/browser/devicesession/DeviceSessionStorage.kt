/*
 * Saves a DeviceIdentity's fields under fixed keys in one private preferences file and rebuilds
 * the identity from them later. saveIdentity writes every field in a single editor. loadIdentity
 * needs both the installation and device ids, and falls back to defaults for the remaining fields.
 * hasIdentity tests the same two keys that loadIdentity requires, so it predicts whether a load
 * can succeed. clear wipes the whole file.
 */
package com.zalrelia.browser.browser.devicesession

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent storage for the device identity, kept in shared preferences.
 */
class DeviceSessionStorage(context: Context) {

    /**
     * Using the application context keeps this storage from holding a reference to a shorter-lived
     * context, such as an Activity, that the caller passed in.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE,
        )

    fun saveIdentity(identity: DeviceIdentity) {

        // apply updates the in-memory values at once and writes to disk in the background. A null
        // macAddress removes that key instead of storing a value.
        preferences.edit()
            .putString(KEY_DEVICE_ID, identity.deviceId)
            .putString(
                KEY_INSTALLATION_ID,
                identity.installationId,
            )
            .putString(KEY_ANDROID_ID, identity.androidId)
            .putString(
                KEY_MANUFACTURER,
                identity.manufacturer,
            )
            .putString(KEY_MODEL, identity.model)
            .putString(
                KEY_ANDROID_VERSION,
                identity.androidVersion,
            )
            .putInt(
                KEY_SDK_VERSION,
                identity.sdkVersion,
            )
            .putString(
                KEY_PLATFORM,
                identity.platform,
            )
            .putString(
                KEY_BROWSER_VERSION,
                identity.browserVersion,
            )
            .putString(
                KEY_MAC_ADDRESS,
                identity.macAddress,
            )
            .apply()
    }

    fun loadIdentity(): DeviceIdentity? {

        // Without an installation id there is no identity to rebuild, so the method returns null
        // before reading anything else.
        val installationId =
            preferences.getString(
                KEY_INSTALLATION_ID,
                null,
            ) ?: return null

        // The `?: return null` inside the argument list exits loadIdentity before any
        // DeviceIdentity is built when the device id is missing. Other missing strings become
        // empty, except platform, which becomes "Android". A missing sdkVersion becomes 0, and
        // macAddress may stay null.
        return DeviceIdentity(
            deviceId =
                preferences.getString(
                    KEY_DEVICE_ID,
                    null,
                ) ?: return null,
            installationId = installationId,
            androidId =
                preferences.getString(
                    KEY_ANDROID_ID,
                    "",
                ) ?: "",
            manufacturer =
                preferences.getString(
                    KEY_MANUFACTURER,
                    "",
                ) ?: "",
            model =
                preferences.getString(
                    KEY_MODEL,
                    "",
                ) ?: "",
            androidVersion =
                preferences.getString(
                    KEY_ANDROID_VERSION,
                    "",
                ) ?: "",
            sdkVersion =
                preferences.getInt(
                    KEY_SDK_VERSION,
                    0,
                ),
            platform =
                preferences.getString(
                    KEY_PLATFORM,
                    "Android",
                ) ?: "",
            browserVersion =
                preferences.getString(
                    KEY_BROWSER_VERSION,
                    "",
                ) ?: "",
            macAddress =
                preferences.getString(
                    KEY_MAC_ADDRESS,
                    null,
                ),
        )
    }

    fun hasIdentity(): Boolean =
        preferences.contains(KEY_DEVICE_ID) &&
            preferences.contains(
                KEY_INSTALLATION_ID,
            )

    fun clear() {
        // This clears every key in the file, not only the identity keys listed below.
        preferences.edit().clear().apply()
    }

    companion object {

        /**
         * Renaming this file name or any key below leaves data saved under the old names unread.
         */
        private const val PREFS_NAME =
            "pbx_device_session"

        private const val KEY_DEVICE_ID =
            "device_id"

        private const val KEY_INSTALLATION_ID =
            "installation_id"

        private const val KEY_ANDROID_ID =
            "android_id"

        private const val KEY_MANUFACTURER =
            "manufacturer"

        private const val KEY_MODEL =
            "model"

        private const val KEY_ANDROID_VERSION =
            "android_version"

        private const val KEY_SDK_VERSION =
            "sdk_version"

        private const val KEY_PLATFORM =
            "platform"

        private const val KEY_BROWSER_VERSION =
            "browser_version"

        private const val KEY_MAC_ADDRESS =
            "mac_address"
    }
}
