/*
 * Logs a user in by POSTing JSON credentials, together with session and device ids, to the login
 * URL from a script manifest, and stores the email in the session manager when the login succeeds.
 * login() checks its inputs and the manifest configuration, then runs the blocking request on the
 * IO dispatcher through sendLoginRequest. It accepts a login only when the status is 2xx and the
 * JSON body has success set to true. Connection, status and parse problems come back as a Failure
 * value instead of an exception, but coroutine cancellation is rethrown. When the manifest
 * disables login, login() reports success without any network call.
 */
package com.zalrelia.browser.automation.runtime

import android.util.Log
import com.zalrelia.browser.automation.manifest.ScriptManifest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Handles login against the endpoint configured in the script manifest.
 *
 * Responsibilities:
 * - Read login metadata from the manifest.
 * - Submit email/password to the configured login endpoint.
 * - Validate a 2xx HTTP status plus {"success": true}.
 * - Persist the logged-in email through ScriptSessionManager.
 */
class ScriptAuthenticationManager(
    private val manifest: ScriptManifest,
    private val sessionManager: ScriptSessionManager,
    private val connectTimeout: Long = 15_000L,
    private val loginTimeout: Long = 60_000L
) {
    /**
     * Failure carries statusCode and response only once a server reply exists, so both are null
     * for input checks and connection errors.
     */
    sealed class AuthenticationResult {
        data class Success(
            val email: String?,
            val response: String? = null
        ) : AuthenticationResult()

        data class Failure(
            val message: String,
            val statusCode: Int? = null,
            val response: String? = null,
            val cause: Throwable? = null
        ) : AuthenticationResult()
    }

    /**
     * Indicates whether the manifest requires login.
     */
    val isLoginRequired: Boolean
        get() = manifest.login.enabled

    /**
     * Indicates whether the user is already authenticated.
     */
    val isAuthenticated: Boolean
        get() {
            // With login disabled the session is never checked, so a missing session still counts
            // as authenticated.
            if (!isLoginRequired) return true
            return sessionManager.isLoggedIn()
        }

    /**
     * Returns the logged-in email if available.
     */
    val loginEmail: String?
        get() = sessionManager.getLoginEmail()

    /**
     * Returns the signup URL from the manifest.
     */
    val signupUrl: String?
        get() = manifest.login.signupUrl

    /**
     * Returns the login endpoint URL from the manifest.
     */
    val loginUrl: String?
        get() = manifest.login.loginUrl

    /**
     * Authenticates with email/password against the manifest's login endpoint.
     */
    suspend fun login(
        email: String,
        password: String
    ): AuthenticationResult {
        // Returns before any input checks; the email is whatever the session already holds and may
        // be null.
        if (!isLoginRequired) {
            return AuthenticationResult.Success(
                email = sessionManager.getLoginEmail()
            )
        }

        // Only the email is trimmed, so "   " fails the blank check, while the password is sent
        // exactly as typed.
        val cleanEmail = email.trim()

        if (cleanEmail.isBlank()) {
            return AuthenticationResult.Failure("Email is required.")
        }

        // Only a zero-length password is rejected; a password made of spaces passes.
        if (password.isEmpty()) {
            return AuthenticationResult.Failure("Password is required.")
        }

        val url = manifest.login.loginUrl?.trim()

        // A null or whitespace-only URL is rejected before any connection is attempted.
        if (url.isNullOrBlank()) {
            return AuthenticationResult.Failure("Login URL is not configured for this script.")
        }

        // Both ids are read on the calling thread before switching dispatchers and are sent in the
        // request payload.
        val sessionId = sessionManager.getSessionId()
        val deviceId = sessionManager.getDeviceId()

        Log.d("PBX_AUTH", "========================================")
        Log.d("PBX_AUTH", "LOGIN REQUEST")
        Log.d("PBX_AUTH", "URL = $url")
        Log.d("PBX_AUTH", "METHOD = POST")
        Log.d("PBX_AUTH", "EMAIL = $cleanEmail")
        Log.d("PBX_AUTH", "PASSWORD_LENGTH = ${password.length}")
        // The session id is never written to the log, and the password appears only as its length.
        Log.d("PBX_AUTH", "SESSION_ID = <redacted>")
        Log.d("PBX_AUTH", "DEVICE_ID = $deviceId")

        // Any throwable from the request, including timeouts and malformed URLs, becomes a Failure
        // instead of propagating to the caller; only cancellation is rethrown.
        val response = try {
            withContext(Dispatchers.IO) {
                sendLoginRequest(
                    url = url,
                    email = cleanEmail,
                    password = password,
                    sessionId = sessionId,
                    deviceId = deviceId
                )
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops instead of receiving a
            // Failure.
            throw cancellation
        } catch (throwable: Throwable) {
            Log.e("PBX_AUTH", "LOGIN REQUEST EXCEPTION", throwable)

            // Some exceptions have no message, so the fixed fallback text is used for them.
            return AuthenticationResult.Failure(
                message = throwable.message ?: "Unable to connect to login server.",
                cause = throwable
            )
        }

        Log.d("PBX_AUTH", "HTTP STATUS = ${response.statusCode}")
        Log.d("PBX_AUTH", "RESPONSE BODY LENGTH = ${response.body.length}")
        Log.d("PBX_AUTH", "========================================")

        // The error body is searched for a message, so a 401 with {"error":"Bad credentials"}
        // reports "Bad credentials", while a non-JSON body gives "Login failed. HTTP 401.".
        if (response.statusCode !in 200..299) {
            return AuthenticationResult.Failure(
                message = extractErrorMessage(response.body)
                    ?: "Login failed. HTTP ${response.statusCode}.",
                statusCode = response.statusCode,
                response = response.body
            )
        }

        // A 2xx reply with an empty body also ends up here, because JSONObject("") throws.
        val json = try {
            JSONObject(response.body)
        } catch (throwable: Throwable) {
            return AuthenticationResult.Failure(
                message = "Login server returned invalid JSON.",
                statusCode = response.statusCode,
                response = response.body,
                cause = throwable
            )
        }

        // A missing "success" key counts as false, so a 2xx reply without it is still a failed
        // login.
        val success = json.optBoolean(KEY_SUCCESS, false)

        if (!success) {
            return AuthenticationResult.Failure(
                message = extractErrorMessage(json)
                    ?: "Login failed.",
                statusCode = response.statusCode,
                response = response.body
            )
        }

        // The email is saved only after both checks pass, so a failed attempt leaves the stored
        // email unchanged.
        sessionManager.saveLoginEmail(cleanEmail)

        return AuthenticationResult.Success(
            email = cleanEmail,
            response = response.body
        )
    }

    /**
     * Clears the local authentication session.
     */
    fun logout() {
        sessionManager.logout()
    }

    /**
     * Returns the developer name from the manifest.
     */
    fun getDeveloperName(): String? {
        // Unlike company and website, the name is used without a null check; a whitespace-only
        // name becomes null.
        return manifest.developer.name
            .trim()
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Returns the company name from the manifest.
     */
    fun getCompanyName(): String? {
        return manifest.developer.company
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Returns the developer website from the manifest.
     */
    fun getDeveloperWebsite(): String? {
        return manifest.developer.website
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun sendLoginRequest(
        url: String,
        email: String,
        password: String,
        sessionId: String,
        deviceId: String
    ): LoginResponse {
        // A malformed URL, or a scheme that does not give an HttpURLConnection, throws here, and
        // login() turns that into a Failure.
        val connection = URL(url).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "POST"
                // Both values are treated as milliseconds; the read timeout limits each wait for
                // data, not the whole exchange.
                connectTimeout = this@ScriptAuthenticationManager.connectTimeout.toInt()
                readTimeout = this@ScriptAuthenticationManager.loginTimeout.toInt()
                useCaches = false
                doInput = true
                doOutput = true

                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
            }

            val payload = JSONObject().apply {
                put(KEY_EMAIL, email)
                put(KEY_PASSWORD, password)
                put("session_id", sessionId)
                put("device_id", deviceId)
            }

            // use closes the stream, which finishes the request body before responseCode is read.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val statusCode = connection.responseCode
            // On error statuses the body comes from errorStream, because inputStream throws for
            // them.
            val streamForResponse = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            // errorStream can be null, and then the body becomes the empty string.
            val responseBody = streamForResponse?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readText()
            }.orEmpty()

            return LoginResponse(
                statusCode = statusCode,
                body = responseBody
            )
        } finally {
            // Runs even when writing or reading throws, so the connection is released while the
            // exception still reaches login().
            connection.disconnect()
        }
    }

    /**
     * Returns null for null, blank or unparseable text, so the caller falls back to its own
     * message.
     */
    private fun extractErrorMessage(json: String?): String? {
        if (json.isNullOrBlank()) return null

        return try {
            extractErrorMessage(JSONObject(json))
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * "message" takes precedence over "error"; optString turns non-string values into text, so
     * {"error":42} gives "42".
     */
    private fun extractErrorMessage(json: JSONObject): String? {
        val message = json.optString(KEY_MESSAGE, "").trim()

        if (message.isNotEmpty()) {
            return message
        }

        val error = json.optString(KEY_ERROR, "").trim()

        if (error.isNotEmpty()) {
            return error
        }

        return null
    }

    /**
     * body is "" when the server sent no readable stream.
     */
    private data class LoginResponse(
        val statusCode: Int,
        val body: String
    )

    /**
     * Keys shared by the request payload and the response parsing; the session and device keys are
     * written inline.
     */
    companion object {
        private const val KEY_EMAIL = "email"
        private const val KEY_PASSWORD = "password"
        private const val KEY_SUCCESS = "success"
        private const val KEY_MESSAGE = "message"
        private const val KEY_ERROR = "error"
    }
}
