/*
 * Asks an update server whether this browser version is current and turns its JSON reply into a
 * BrowserUpdateResponse. checkForUpdate builds a GET request with a version query, runs it on the
 * IO dispatcher, and passes the trimmed body to parseResponse. parseResponse reads each field with
 * a default and uses parseReleaseNotes for the notes list. A non-2xx status, an empty body or
 * invalid JSON throws, and the exception reaches the caller. The base address comes from the
 * pbx.updates.url system property when set, otherwise from the constructor parameter.
 */
package com.zalrelia.browser.browser.update

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BrowserUpdateRepository(
    private val browserUpdateUrl: String = "https://updates.example/browser-update.php"
) {

    /**
     * The body runs inside withContext(Dispatchers.IO), so the blocking network calls stay off the
     * caller's thread.
     */
    suspend fun checkForUpdate(): BrowserUpdateResponse {
        Log.d("PBX_UPDATE", "BrowserUpdateRepository: checkForUpdate() called")
        return withContext(Dispatchers.IO) {
            val currentVersion = "1.0.0"
            Log.d("PBX_UPDATE", "BrowserUpdateRepository: current version = $currentVersion")

            // Encoding keeps the version valid inside a query string; "1.0.0" passes through
            // unchanged.
            val encodedVersion = URLEncoder.encode(
                currentVersion,
                "UTF-8"
            )

            // The query is added after "?", so the base must not already carry a query. With
            // version 1.0.0 the suffix is ?browser_update=1&version=1.0.0.
            val requestUrl =
                "${System.getProperty("pbx.updates.url") ?: browserUpdateUrl}?browser_update=1&version=$encodedVersion"

            Log.d("PBX_UPDATE", "BrowserUpdateRepository: request = $requestUrl")

            val url = URL(requestUrl)

            val connection = url.openConnection() as HttpURLConnection

            try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                    useCaches = false
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-cache")
                }

                Log.d("PBX_UPDATE", "BrowserUpdateRepository: connecting to update server")

                connection.connect()

                val statusCode = connection.responseCode
                Log.d("PBX_UPDATE", "BrowserUpdateRepository: HTTP status = $statusCode")

                // Error bodies are never read. A non-2xx status goes straight to the throw.
                val content = if (statusCode in 200..299) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    throw Exception("Browser update server returned HTTP $statusCode.")
                }

                // Trimming makes a whitespace-only body count as empty in the check below.
                val trimmedContent = content.trim()

                Log.d("PBX_UPDATE", "BrowserUpdateRepository: response length = ${trimmedContent.length}")
                Log.d("PBX_UPDATE", "BrowserUpdateRepository: response = $trimmedContent")

                if (trimmedContent.isBlank()) {
                    throw Exception("Browser update server returned an empty response.")
                }

                // return@withContext returns from the lambda, and the finally block still
                // disconnects afterwards.
                return@withContext parseResponse(trimmedContent)
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun parseResponse(jsonString: String): BrowserUpdateResponse {
        Log.d("PBX_UPDATE", "BrowserUpdateRepository: parseResponse() started")
        // JSONObject throws JSONException on malformed text, and that exception propagates out of
        // checkForUpdate.
        val json = JSONObject(jsonString)

        // The opt getters give defaults instead of throwing, so a missing key becomes false or an
        // empty string.
        val success = json.optBoolean("success", false)
        val updateRequired = json.optBoolean("update_required", false)
        val updateAvailable = json.optBoolean("update_available", false)

        val currentVersion = json.optString("current_version", "")
        val latestVersion = json.optString("latest_version", "")
        val minimumSupportedVersion = json.optString("minimum_supported_version", "")
        val downloadUrl = json.optString("download_url", "")

        // optJSONArray returns null when the key is missing or is not an array, and
        // parseReleaseNotes turns that into an empty list.
        val releaseNotes = parseReleaseNotes(
            json.optJSONArray("release_notes")
        )

        Log.d("PBX_UPDATE", "BrowserUpdateRepository: parsed success=$success")
        Log.d("PBX_UPDATE", "BrowserUpdateRepository: parsed updateRequired=$updateRequired")
        Log.d("PBX_UPDATE", "BrowserUpdateRepository: parsed updateAvailable=$updateAvailable")
        Log.d("PBX_UPDATE", "BrowserUpdateRepository: parsed currentVersion=$currentVersion")
        Log.d("PBX_UPDATE", "BrowserUpdateRepository: parsed latestVersion=$latestVersion")
        Log.d("PBX_UPDATE", "BrowserUpdateRepository: parsed minimumSupportedVersion=$minimumSupportedVersion")
        Log.d("PBX_UPDATE", "BrowserUpdateRepository: parsed downloadUrl=$downloadUrl")
        Log.d("PBX_UPDATE", "BrowserUpdateRepository: parsed releaseNotesCount=${releaseNotes.size}")

        return BrowserUpdateResponse(
            success = success,
            updateRequired = updateRequired,
            updateAvailable = updateAvailable,
            currentVersion = currentVersion,
            latestVersion = latestVersion,
            minimumSupportedVersion = minimumSupportedVersion,
            downloadUrl = downloadUrl,
            releaseNotes = releaseNotes
        )
    }

    /**
     * This keeps the server's order, trims each entry and drops blank ones. For example, [" Fix A
     * ", "", "B"] gives notes "Fix A" and "B".
     */
    private fun parseReleaseNotes(jsonArray: JSONArray?): List<BrowserReleaseNote> {
        if (jsonArray == null) return emptyList()

        val notes = mutableListOf<BrowserReleaseNote>()

        for (i in 0 until jsonArray.length()) {
            val note = jsonArray.optString(i, "").trim()

            if (note.isNotBlank()) {
                notes.add(
                    BrowserReleaseNote(note)
                )
            }
        }

        return notes
    }
}
