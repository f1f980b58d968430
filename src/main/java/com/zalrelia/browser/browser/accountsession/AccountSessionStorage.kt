/*
 * Keeps account sessions as a single JSON array string in private shared preferences, with at most
 * one entry per account ID and service pair. Every public method is synchronized on the instance.
 * Apart from clear, each one first parses the whole stored array through loadAllInternal. Methods
 * that change data then rebuild the full array and replace the stored string through
 * saveAllInternal, so no cached copy has to be kept in step. Parsing drops malformed entries, and
 * an unparseable value reads as no sessions at all.
 */
package com.zalrelia.browser.browser.accountsession

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class AccountSessionStorage(
    context: Context,
) {
    /**
     * This file holds only the KEY_SESSIONS entry, and clear removes that key.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Saving replaces any stored entry with the same accountId and service by removing it and
     * appending the new one, so a replaced session moves to the end of loadAllSessions. A session
     * with any blank key field is ignored without error.
     */
    @Synchronized
    fun saveSession(session: AccountSession) {
        if (session.accountId.isBlank() || session.service.isBlank() || session.sessionId.isBlank()) {
            return
        }

        val currentSessions = loadAllInternal().toMutableList()

        currentSessions.removeAll { currentSession ->
            currentSession.accountId == session.accountId &&
                currentSession.service == session.service
        }

        currentSessions.add(session)

        saveAllInternal(currentSessions)
    }

    /**
     * Returns null when either key is blank or nothing matches. Keys are compared exactly, while
     * stored values were trimmed when parsed.
     */
    @Synchronized
    fun loadSession(
        accountId: String,
        service: String,
    ): AccountSession? {
        if (accountId.isBlank() || service.isBlank()) {
            return null
        }

        return loadAllInternal().firstOrNull { session ->
            session.accountId == accountId && session.service == service
        }
    }

    @Synchronized
    fun loadAllSessions(): List<AccountSession> {
        return loadAllInternal()
    }

    /**
     * The array is rewritten even when no entry matches, which also discards any stored entries
     * that failed to parse.
     */
    @Synchronized
    fun removeSession(
        accountId: String,
        service: String,
    ) {
        if (accountId.isBlank() || service.isBlank()) {
            return
        }

        val remainingSessions = loadAllInternal().filterNot { session ->
            session.accountId == accountId && session.service == service
        }

        saveAllInternal(remainingSessions)
    }

    /**
     * Drops the sessions for every service under this account.
     */
    @Synchronized
    fun removeAccount(accountId: String) {
        if (accountId.isBlank()) {
            return
        }

        val remainingSessions = loadAllInternal().filterNot { session ->
            session.accountId == accountId
        }

        saveAllInternal(remainingSessions)
    }

    /**
     * Calling the synchronized loadSession while already holding the same monitor does not block,
     * because JVM monitors are reentrant.
     */
    @Synchronized
    fun hasSession(
        accountId: String,
        service: String,
    ): Boolean {
        return loadSession(accountId, service) != null
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, the
     * same as saveAllInternal.
     */
    @Synchronized
    fun clear() {
        preferences
            .edit()
            .remove(KEY_SESSIONS)
            .apply()
    }

    /**
     * Any exception while parsing, such as a malformed top-level string, yields an empty list
     * instead of propagating.
     */
    private fun loadAllInternal(): List<AccountSession> {
        val rawValue = preferences.getString(KEY_SESSIONS, null) ?: return emptyList()

        if (rawValue.isBlank()) {
            return emptyList()
        }

        return try {
            val jsonArray = JSONArray(rawValue)
            val sessions = mutableListOf<AccountSession>()

            for (index in 0 until jsonArray.length()) {
                // Array elements that are not objects are skipped.
                val item = jsonArray.optJSONObject(index) ?: continue

                // Fields are trimmed before validation, so a value of only spaces counts as
                // missing.
                val accountId = item.optString(KEY_ACCOUNT_ID, "").trim()
                val service = item.optString(KEY_SERVICE, "").trim()
                val sessionId = item.optString(KEY_SESSION_ID, "").trim()

                if (
                    accountId.isBlank() ||
                    service.isBlank() ||
                    sessionId.isBlank()
                ) {
                    continue
                }

                val accountName = item.readNullableString(KEY_ACCOUNT_NAME)
                val email = item.readNullableString(KEY_EMAIL)
                val phone = item.readNullableString(KEY_PHONE)

                // A missing, unparseable or non-positive expiresAt ends up as 0 and the entry is
                // dropped below; for example, {"expiresAt": -5} is skipped.
                val expiresAt = if (item.has(KEY_EXPIRES_AT)) {
                    item.optLong(KEY_EXPIRES_AT, 0L)
                } else {
                    0L
                }

                // Only positivity is checked here; whether the expiry time has already passed is
                // not tested.
                if (expiresAt <= 0L) {
                    continue
                }

                // A value of 0 or less becomes null. This matches the save side, which omits the
                // key when lastSyncedAt is null.
                val lastSyncedAt = if (item.has(KEY_LAST_SYNCED_AT)) {
                    item.optLong(KEY_LAST_SYNCED_AT, 0L).takeIf { value ->
                        value > 0L
                    }
                } else {
                    null
                }

                sessions.add(
                    AccountSession(
                        accountId = accountId,
                        accountName = accountName,
                        email = email,
                        phone = phone,
                        service = service,
                        sessionId = sessionId,
                        expiresAt = expiresAt,
                        lastSyncedAt = lastSyncedAt,
                    ),
                )
            }

            sessions
        } catch (exception: Exception) {
            emptyList()
        }
    }

    private fun saveAllInternal(sessions: List<AccountSession>) {
        val jsonArray = JSONArray()

        // Entries with a blank key field are dropped even if they are passed in directly.
        sessions.forEach { session ->
            if (
                session.accountId.isBlank() ||
                session.service.isBlank() ||
                session.sessionId.isBlank()
            ) {
                return@forEach
            }

            val item = JSONObject().apply {
                put(KEY_ACCOUNT_ID, session.accountId)
                // Null optional strings are written as JSON null; readNullableString reads both
                // that and a missing key back as null.
                putNullable(
                    key = KEY_ACCOUNT_NAME,
                    value = session.accountName,
                )
                putNullable(
                    key = KEY_EMAIL,
                    value = session.email,
                )
                putNullable(
                    key = KEY_PHONE,
                    value = session.phone,
                )
                put(KEY_SERVICE, session.service)
                put(KEY_SESSION_ID, session.sessionId)
                put(KEY_EXPIRES_AT, session.expiresAt)

                session.lastSyncedAt?.let { lastSyncedAt ->
                    put(KEY_LAST_SYNCED_AT, lastSyncedAt)
                }
            }

            jsonArray.put(item)
        }

        preferences
            .edit()
            .putString(KEY_SESSIONS, jsonArray.toString())
            .apply()
    }

    /**
     * Empty or whitespace-only values also come back as null, so a stored "" and a stored null
     * load the same way.
     */
    private fun JSONObject.readNullableString(key: String): String? {
        if (!has(key) || isNull(key)) {
            return null
        }

        return optString(key, "").trim().takeIf { value ->
            value.isNotBlank()
        }
    }

    private fun JSONObject.putNullable(
        key: String,
        value: String?,
    ) {
        if (value != null) {
            put(key, value)
        } else {
            put(key, JSONObject.NULL)
        }
    }

    companion object {
        /**
         * Renaming any of these keys leaves data already stored under the old names unread.
         */
        private const val PREFS_NAME = "pbx_account_sessions"

        private const val KEY_SESSIONS = "sessions"

        private const val KEY_ACCOUNT_ID = "accountId"
        private const val KEY_ACCOUNT_NAME = "accountName"
        private const val KEY_EMAIL = "email"
        private const val KEY_PHONE = "phone"
        private const val KEY_SERVICE = "service"
        private const val KEY_SESSION_ID = "sessionId"
        private const val KEY_EXPIRES_AT = "expiresAt"
        private const val KEY_LAST_SYNCED_AT = "lastSyncedAt"
    }
}
