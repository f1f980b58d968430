/*
 * Persists a PBXAccountState as eleven flat entries in a private SharedPreferences file and reads
 * it back. save writes every field in one editor batch. load rebuilds a state only when hasAccount
 * finds a non-blank account id, and uses empty strings for missing values. clear wipes the whole
 * file. Every instance uses the same file, because it is opened through the application context
 * under a fixed name.
 */
package com.zalrelia.browser.browser.account

import android.content.Context
import android.content.SharedPreferences

class PBXAccountCredentialStore(
    context: Context
) {

    /**
     * Going through applicationContext keeps this object from holding on to whatever narrower
     * Context was passed in. MODE_PRIVATE limits the file to this app.
     */
    private val preferences = context
        .applicationContext
        .getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

    fun save(
        state: PBXAccountState
    ) {
        // All eleven puts share one editor, so apply commits them together. apply updates the
        // in-memory values at once and writes to disk in the background, so a load right after
        // save already sees the new values.
        preferences.edit()
            .putBoolean(
                KEY_AUTHENTICATED,
                state.isAuthenticated
            )
            .putString(
                KEY_ACCOUNT_ID,
                state.accountId
            )
            .putString(
                KEY_ACCOUNT_NAME,
                state.accountName
            )
            .putString(
                KEY_EMAIL,
                state.email
            )
            .putString(
                KEY_PHONE,
                state.phone
            )
            .putString(
                KEY_SESSION_ID,
                state.sessionId
            )
            .putString(
                KEY_SERVICE,
                state.service
            )
            .putString(
                KEY_SESSION_STATUS,
                state.sessionStatus
            )
            .putString(
                KEY_SESSION_CREATED_AT,
                state.sessionCreatedAt
            )
            .putString(
                KEY_SESSION_EXPIRES_AT,
                state.sessionExpiresAt
            )
            .putString(
                KEY_LAST_USED_AT,
                state.lastUsedAt
            )
            .apply()
    }

    fun load():
            PBXAccountState? {

        // A blank or missing account id counts as no account. For example, saving a default
        // PBXAccountState() stores accountId "", so a later load returns null even though the
        // other keys exist.
        if (!hasAccount()) {

            return null
        }

        // A missing key falls back to "" (or false for the flag), and orEmpty turns a null result
        // into "". A partly written file therefore still yields a complete state. isAuthenticated
        // is returned exactly as stored.
        return PBXAccountState(
            isAuthenticated =
                preferences.getBoolean(
                    KEY_AUTHENTICATED,
                    false
                ),
            accountId =
                preferences.getString(
                    KEY_ACCOUNT_ID,
                    ""
                ).orEmpty(),
            accountName =
                preferences.getString(
                    KEY_ACCOUNT_NAME,
                    ""
                ).orEmpty(),
            email =
                preferences.getString(
                    KEY_EMAIL,
                    ""
                ).orEmpty(),
            phone =
                preferences.getString(
                    KEY_PHONE,
                    ""
                ).orEmpty(),
            sessionId =
                preferences.getString(
                    KEY_SESSION_ID,
                    ""
                ).orEmpty(),
            service =
                preferences.getString(
                    KEY_SERVICE,
                    ""
                ).orEmpty(),
            sessionStatus =
                preferences.getString(
                    KEY_SESSION_STATUS,
                    ""
                ).orEmpty(),
            sessionCreatedAt =
                preferences.getString(
                    KEY_SESSION_CREATED_AT,
                    ""
                ).orEmpty(),
            sessionExpiresAt =
                preferences.getString(
                    KEY_SESSION_EXPIRES_AT,
                    ""
                ).orEmpty(),
            lastUsedAt =
                preferences.getString(
                    KEY_LAST_USED_AT,
                    ""
                ).orEmpty()
        )
    }

    fun hasAccount():
            Boolean {

        // Unlike load, the default here is null. isNullOrBlank then treats an absent key, "" and
        // whitespace such as "  " all as no account.
        val accountId =
            preferences.getString(
                KEY_ACCOUNT_ID,
                null
            )

        return !accountId.isNullOrBlank()
    }

    fun clear() {

        // This removes every key in the file, not only the ones save writes.
        preferences.edit()
            .clear()
            .apply()
    }

    /**
     * These strings are the on-disk format. Renaming one leaves previously saved values unreadable
     * by load.
     */
    companion object {

        private const val PREFS_NAME =
            "pbx_browser_account"

        private const val KEY_AUTHENTICATED =
            "authenticated"

        private const val KEY_ACCOUNT_ID =
            "account_id"

        private const val KEY_ACCOUNT_NAME =
            "account_name"

        private const val KEY_EMAIL =
            "email"

        private const val KEY_PHONE =
            "phone"

        private const val KEY_SESSION_ID =
            "session_id"

        private const val KEY_SERVICE =
            "service"

        private const val KEY_SESSION_STATUS =
            "session_status"

        private const val KEY_SESSION_CREATED_AT =
            "session_created_at"

        private const val KEY_SESSION_EXPIRES_AT =
            "session_expires_at"

        private const val KEY_LAST_USED_AT =
            "last_used_at"
    }
}
