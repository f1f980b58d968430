/*
 * Stores a small session record as JSON in session.json inside the script directory: a random
 * session id, a random device id and an optional login email. Each public accessor except
 * deleteSession calls initialize first. initialize creates the directory and the file when they
 * are missing, or fills in blank ids in an existing file. The record is then read from disk again,
 * so nothing is cached in memory and values last across restarts. Unreadable JSON is replaced by a
 * new session, which also clears the email. Writes go to a temporary file that replaces the old
 * one.
 */
package com.zalrelia.browser.automation.runtime

import java.io.File
import java.security.SecureRandom
import org.json.JSONObject

class ScriptSessionManager(
    private val scriptDirectory: File
) {

    /**
     * The only location for the record; initialize, read and save all use this file.
     */
    private val sessionFile: File = File(
        scriptDirectory,
        SESSION_FILE_NAME
    )

    /**
     * Creates the session file when it does not exist.
     */
    fun initialize() {
        if (!scriptDirectory.exists()) {
            scriptDirectory.mkdirs()
        }

        // An existing file is kept and only repaired, so its ids and any login email remain.
        if (sessionFile.exists()) {
            repairSession()
            return
        }

        // A new session starts logged out, with the email stored as JSON null rather than left
        // out.
        val session = JSONObject().apply {
            put(KEY_SESSION_ID, generateId())
            put(KEY_DEVICE_ID, generateId())
            put(KEY_LOGIN_EMAIL, JSONObject.NULL)
        }

        save(session)
    }

    /**
     * Returns the stable identifier for the current script session.
     */
    fun getSessionId(): String {
        initialize()
        return read().getString(KEY_SESSION_ID)
    }

    /**
     * Returns the stable identifier for the current device.
     */
    fun getDeviceId(): String {
        initialize()
        return read().getString(KEY_DEVICE_ID)
    }

    /**
     * Returns the authenticated email when a user is logged in.
     */
    fun getLoginEmail(): String? {
        initialize()

        val session = read()

        // isNull is true for a missing key as well as for JSONObject.NULL, so both read as logged
        // out; a blank value such as "  " also becomes null through ifBlank.
        if (session.isNull(KEY_LOGIN_EMAIL)) {
            return null
        }

        val email = session.optString(KEY_LOGIN_EMAIL, "")

        return email.ifBlank {
            null
        }
    }

    /**
     * Persists the trimmed authenticated email in the session.
     */
    fun saveLoginEmail(email: String) {
        require(email.isNotBlank()) {
            "Login email cannot be empty."
        }

        initialize()

        val session = read()

        session.put(
            KEY_LOGIN_EMAIL,
            email.trim()
        )

        save(session)
    }

    /**
     * Removes the authenticated email from the session.
     */
    fun logout() {
        initialize()

        val session = read()

        session.put(
            KEY_LOGIN_EMAIL,
            JSONObject.NULL
        )

        save(session)
    }

    /**
     * Indicates whether the script session contains an authenticated user.
     */
    fun isLoggedIn(): Boolean {
        return getLoginEmail() != null
    }

    /**
     * Returns the session and device identifiers, plus the login email when present.
     */
    fun getRequestParameters(): Map<String, String> {
        initialize()

        val parameters = linkedMapOf<String, String>()

        // Each getter runs initialize and reads the file again; linkedMapOf keeps the order
        // session id, device id, email, and the JSON key names are reused as map keys.
        parameters[KEY_SESSION_ID] = getSessionId()
        parameters[KEY_DEVICE_ID] = getDeviceId()

        val loginEmail = getLoginEmail()

        if (loginEmail != null) {
            parameters[KEY_LOGIN_EMAIL] = loginEmail
        }

        return parameters
    }

    /**
     * Deletes the session file. A new session is created on the next initialize().
     */
    fun deleteSession() {
        // Only the file is removed; the next accessor's initialize writes a new session with new
        // ids and no email.
        if (sessionFile.exists()) {
            sessionFile.delete()
        }
    }

    /**
     * If the file is gone, it is recreated before reading; a parse failure replaces the file with
     * a new session, so both ids and the email are lost.
     */
    private fun read(): JSONObject {
        if (!sessionFile.exists()) {
            initialize()
        }

        return runCatching {
            JSONObject(sessionFile.readText())
        }.getOrElse {
            recreateSession()
        }
    }

    private fun repairSession() {
        val session = runCatching {
            JSONObject(sessionFile.readText())
        }.getOrElse {
            // Corrupt content is replaced as a whole, and return leaves repairSession without the
            // id checks below.
            recreateSession()
            return
        }

        var changed = false

        // Each id is regenerated on its own when it is missing or blank; other keys, including the
        // email, are left as they are.
        if (
            session.optString(
                KEY_SESSION_ID,
                ""
            ).isBlank()
        ) {
            session.put(
                KEY_SESSION_ID,
                generateId()
            )
            changed = true
        }

        if (
            session.optString(
                KEY_DEVICE_ID,
                ""
            ).isBlank()
        ) {
            session.put(
                KEY_DEVICE_ID,
                generateId()
            )
            changed = true
        }

        // Writing only when an id changed means a valid file is not rewritten on every accessor
        // call.
        if (changed) {
            save(session)
        }
    }

    private fun recreateSession(): JSONObject {
        val session = JSONObject().apply {
            put(KEY_SESSION_ID, generateId())
            put(KEY_DEVICE_ID, generateId())
            put(KEY_LOGIN_EMAIL, JSONObject.NULL)
        }

        save(session)

        return session
    }

    private fun save(session: JSONObject) {
        if (!scriptDirectory.exists()) {
            scriptDirectory.mkdirs()
        }

        // The full JSON is written to session.json.tmp first, with a four-space indent from
        // toString(4), then the old file is deleted and the temporary file is renamed over it.
        val temporaryFile = File(scriptDirectory, "$SESSION_FILE_NAME.tmp")

        temporaryFile.writeText(
            session.toString(4)
        )

        if (sessionFile.exists()) {
            sessionFile.delete()
        }

        // If the rename fails, the text is copied into session.json and the temporary file is
        // deleted.
        if (!temporaryFile.renameTo(sessionFile)) {
            sessionFile.writeText(temporaryFile.readText())
            temporaryFile.delete()
        }
    }

    private fun generateId(): String {
        // Builds a 32-character id, each character picked from the 62 letters and digits by a new
        // SecureRandom instance.
        val random = SecureRandom()
        val builder = StringBuilder(ID_LENGTH)

        repeat(ID_LENGTH) {
            builder.append(
                ID_CHARACTERS[random.nextInt(ID_CHARACTERS.length)]
            )
        }

        return builder.toString()
    }

    companion object {

        private const val SESSION_FILE_NAME = "session.json"

        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LOGIN_EMAIL = "login_email"

        private const val ID_LENGTH = 32

        private const val ID_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
