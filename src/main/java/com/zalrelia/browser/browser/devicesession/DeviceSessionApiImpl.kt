/*
 * Sends this device's identity to one of three device-service endpoints and turns the JSON reply
 * into a DeviceSessionResult. Each public call passes its endpoint path to one shared executor,
 * which posts the identity as a URL-encoded form on the IO dispatcher, reads the reply body and
 * hands it to the response parser. The parser maps the reply's data object onto a Success, with
 * small helpers for the confidence level and the account list. Failures to connect, read or parse
 * come back as a Failure with a fixed message instead of a thrown exception, and no state is kept
 * between calls.
 */
package com.zalrelia.browser.browser.devicesession

import android.util.Log

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implementation of [DeviceSessionApi] that posts form-encoded device data
 * to the device service endpoints and parses their JSON replies.
 */
class DeviceSessionApiImpl : DeviceSessionApi {

    /**
     * Only bootstrap logs the device id; all three calls share the same body, headers and parsing
     * and differ only in the endpoint path.
     */
    override suspend fun bootstrapDevice(identity: DeviceIdentity): DeviceSessionResult {
        Log.d(TAG, "Bootstrapping device: ${identity.deviceId}")
        return executeDeviceRequest(DEVICE_BOOTSTRAP_ENDPOINT, identity)
    }

    override suspend fun registerDevice(identity: DeviceIdentity): DeviceSessionResult {
        return executeDeviceRequest(DEVICE_REGISTER_ENDPOINT, identity)
    }

    override suspend fun findDevice(identity: DeviceIdentity): DeviceSessionResult {
        return executeDeviceRequest(DEVICE_IDENTIFY_ENDPOINT, identity)
    }

    // ─── Shared executor ─────────────────────────────────────────────────────

    // The blocking request runs on the IO dispatcher, so the API may be called from the main thread.
    private suspend fun executeDeviceRequest(
        endpoint: String,
        identity: DeviceIdentity,
    ): DeviceSessionResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // When the system property pbx.devices.url is set, it replaces the base URL and the
            // endpoint path is appended to it unchanged.
            val url = URL((System.getProperty("pbx.devices.url") ?: BASE_URL) + endpoint)
            Log.d(TAG, "Request: $url")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8",
            )
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-PBX-Browser", "PBX Browser")

            val body = buildRequestBody(identity)
            Log.d(TAG, "Sending device request to: $endpoint")
            // The writer is closed by use before responseCode is read, and reading responseCode is
            // what completes the request and fetches the status.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }

            val statusCode = connection.responseCode
            Log.d(TAG, "HTTP status: $statusCode")
            // HttpURLConnection throws from inputStream on 4xx and 5xx replies, so those replies
            // are read from errorStream instead. errorStream can be null when there is no body,
            // which returns a Failure early while finally still disconnects.
            val stream = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?: return@withContext DeviceSessionResult.Failure("Server returned no response")
            val responseText = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            Log.d(TAG, "Response received from $endpoint")

            // Both branches call the same parser and the error branch only adds a log, so the
            // outcome depends on the body's success flag either way.
            if (statusCode in 200..299) {
                parseResponse(responseText)
            } else {
                // Server may still return a parseable JSON body on error codes.
                Log.e(TAG, "Server returned HTTP $statusCode")
                parseResponse(responseText)
            }
        } catch (error: Throwable) {
            Log.e(TAG, "Device API request failed", error)
            DeviceSessionResult.Failure("Unable to connect to device service")
        } finally {
            connection?.disconnect()
        }
    }

    // ─── Request body ────────────────────────────────────────────────────────

    private fun buildRequestBody(identity: DeviceIdentity): String {
        // The linked map keeps the fields in this order in the body, and a null macAddress is sent
        // as an empty value rather than left out.
        val fields = linkedMapOf(
            "device_id" to identity.deviceId,
            "installation_id" to identity.installationId,
            "android_id" to identity.androidId,
            "manufacturer" to identity.manufacturer,
            "model" to identity.model,
            "android_version" to identity.androidVersion,
            "sdk_version" to identity.sdkVersion.toString(),
            "platform" to identity.platform,
            "browser_version" to identity.browserVersion,
            "mac_address" to (identity.macAddress ?: ""),
        )
        // Keys and values are each URL-encoded as UTF-8 and joined with "&", so model "Pixel 7"
        // becomes model=Pixel+7 and sdkVersion 34 becomes sdk_version=34.
        return fields.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
    }

    // ─── Response parser ─────────────────────────────────────────────────────

    private fun parseResponse(responseText: String): DeviceSessionResult {
        return try {
            val root = JSONObject(responseText)
            val success = root.optBoolean("success", false)
            // A missing or false success field gives a Failure that carries the server's message,
            // or "Device request failed" when there is no message.
            if (!success) {
                return DeviceSessionResult.Failure(
                    root.optString("message", "Device request failed"),
                )
            }
            // A missing data object is treated as empty, so every field takes its default: not
            // registered, not recognized, NONE, score 0, no automatic login and no accounts.
            val data = root.optJSONObject("data") ?: JSONObject()
            // Uppercasing lets "high" or "High" match HIGH, and any unknown or absent value
            // becomes NONE.
            val confidenceRaw = data.optString("confidence", "NONE").uppercase()
            // For example, data {"deviceRecognized": true} with neither registration flag makes
            // both registered and deviceRecognized true.
            DeviceSessionResult.Success(
                // The flag may arrive as "registered" or "deviceRegistered"; otherwise deviceRecognized is used.
                registered = if (data.has("registered")) data.optBoolean("registered", false)
                             else if (data.has("deviceRegistered")) data.optBoolean("deviceRegistered", false)
                             else data.optBoolean("deviceRecognized", false),
                deviceRecognized = data.optBoolean("deviceRecognized", false),
                confidence = parseConfidence(confidenceRaw),
                confidenceScore = data.optInt("confidenceScore", 0),
                automaticLoginAllowed = data.optBoolean("automaticLoginAllowed", false),
                accounts = parseAccounts(data.optJSONArray("accounts")),
            )
        } catch (error: Throwable) {
            // A body that is not JSON, such as an HTML error page, ends up here and becomes a
            // Failure.
            Log.e(TAG, "Unable to parse device API response", error)
            DeviceSessionResult.Failure("Invalid server response")
        }
    }

    // ─── Parsers ─────────────────────────────────────────────────────────────

    private fun parseConfidence(value: String): DeviceConfidence = when (value) {
        "HIGH" -> DeviceConfidence.HIGH
        "MEDIUM" -> DeviceConfidence.MEDIUM
        "LOW" -> DeviceConfidence.LOW
        else -> DeviceConfidence.NONE
    }

    /**
     * Entries that are not objects, or whose trimmed accountId is blank, are skipped. For example,
     * [{"accountId":" 42 "}, "x", {"accountId":""}] yields one account with id "42". Optional text
     * fields become null when they are missing or blank.
     */
    private fun parseAccounts(jsonArray: JSONArray?): List<PBXAccount> {
        if (jsonArray == null) return emptyList()
        val result = mutableListOf<PBXAccount>()
        for (index in 0 until jsonArray.length()) {
            val item = jsonArray.optJSONObject(index) ?: continue
            val accountId = item.optString("accountId", "").trim()
            if (accountId.isBlank()) continue
            result.add(
                PBXAccount(
                    accountId = accountId,
                    accountName = item.optString("accountName", "").takeIf { it.isNotBlank() },
                    email = item.optString("email", "").takeIf { it.isNotBlank() },
                    phone = item.optString("phone", "").takeIf { it.isNotBlank() },
                    lastUsedAt = item.optString("lastUsedAt", "").takeIf { it.isNotBlank() },
                ),
            )
        }
        return result
    }

    // ─── Constants ───────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "PBX_DEVICE_API"
        private const val BASE_URL = "https://api.devices.example"
        private const val DEVICE_BOOTSTRAP_ENDPOINT = "/api/device-bootstrap.php"
        private const val DEVICE_REGISTER_ENDPOINT = "/api/device-register.php"
        private const val DEVICE_IDENTIFY_ENDPOINT = "/api/device-identify.php"
        /**
         * Both timeouts are in milliseconds: 15 s to connect and 20 s between reads.
         */
        private const val CONNECT_TIMEOUT = 15_000
        private const val READ_TIMEOUT = 20_000
    }
}
