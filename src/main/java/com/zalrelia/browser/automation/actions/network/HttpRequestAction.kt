/*
 * Runs one GET or POST call for an automation script: execute checks the URL and method, asks
 * NetworkRequestBuilder for the parameter set, then runs the blocking exchange on Dispatchers.IO
 * through sendRequest. GET requests carry the parameters as an encoded query string added by
 * appendQueryParameters, while POST requests send them as a JSON object body. A 2xx reply becomes
 * a Success holding a parsed JSONObject or JSONArray when the body looks like one. Any other
 * status, a build error or a thrown I/O exception becomes a Failure with the error message.
 */
package com.zalrelia.browser.automation.actions.network

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.automation.runtime.ScriptSessionManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends structured HTTP requests through the native Android HTTP client.
 */
class HttpRequestAction(
    private val method: String,
    private val url: String,
    private val action: String,
    private val data: String? = null,
    private val headers: Map<String, String> = emptyMap(),
    private val sessionManager: ScriptSessionManager,
    private val connectTimeout: Long = 15_000,
    private val readTimeout: Long = 30_000
) : AutomationAction {

    /**
     * Checks run in order so that cheap validation fails before any session lookup or network I/O,
     * and every thrown error is turned into a Failure instead of escaping.
     */
    override suspend fun execute(context: AutomationContext): AutomationResult {
        if (url.isBlank()) {
            return AutomationResult.Failure("HTTP request URL cannot be empty.")
        }

        // Trimming and upper-casing lets an input such as " post" pass, while the error text still
        // shows the method string as given.
        val normalizedMethod = method.trim().uppercase()
        if (normalizedMethod != "GET" && normalizedMethod != "POST") {
            return AutomationResult.Failure(
                "Unsupported HTTP method: $method. Supported methods: GET, POST."
            )
        }

        // The builder reports bad data or a missing session by throwing, and the exception's
        // message becomes the Failure text.
        val requestData = try {
            NetworkRequestBuilder(sessionManager).build(action = action, data = data)
        } catch (error: Throwable) {
            return AutomationResult.Failure(
                error.message ?: "Unable to build HTTP request.",
                error
            )
        }

        return try {
            // HttpURLConnection blocks the thread, so the call is moved off the caller's
            // dispatcher.
            val response = withContext(Dispatchers.IO) {
                sendRequest(
                    method = normalizedMethod,
                    requestData = requestData
                )
            }

            // This return leaves execute from inside the try, and the body shown here was read
            // from the error stream.
            if (response.statusCode !in 200..299) {
                return AutomationResult.Failure(
                    "HTTP request failed. HTTP ${response.statusCode}: ${response.body}"
                )
            }

            // A null result means the body was empty or not JSON, and the Success then carries no
            // payload.
            val jsonResponse = parseJson(response.body)
            if (jsonResponse == null) {
                AutomationResult.Success()
            } else {
                AutomationResult.Success(jsonResponse)
            }
        } catch (error: Throwable) {
            AutomationResult.Failure(
                error.message ?: "HTTP request failed: $url",
                error
            )
        }
    }

    private fun sendRequest(
        method: String,
        requestData: NetworkRequestBuilder.NetworkRequest
    ): HttpResponse {
        val requestUrl = if (method == "GET") {
            appendQueryParameters(url, requestData.toQueryString())
        } else {
            url
        }

        val connection = URL(requestUrl).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = method
                connectTimeout = this@HttpRequestAction.connectTimeout.toInt()
                readTimeout = this@HttpRequestAction.readTimeout.toInt()
                useCaches = false
                doInput = true

                // Caller headers are set first, so the Accept and Content-Type values set below
                // replace any caller header of the same name.
                headers.forEach { (name, value) ->
                    setRequestProperty(name, value)
                }
            }

            if (method == "POST") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.setRequestProperty("Accept", "application/json")

                // The JSON text is written as UTF-8, and use closes the writer once it is written.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(requestData.toJson().toString())
                    writer.flush()
                }
            } else {
                connection.setRequestProperty("Accept", "application/json")
            }

            // Reading responseCode completes the exchange, and because inputStream throws for
            // error codes, errorStream is read for non-2xx replies.
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            // errorStream can be null when the server sent no body, which gives an empty string
            // here.
            val body = stream
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            return HttpResponse(
                statusCode = statusCode,
                body = body
            )
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            connection.disconnect()
        }
    }

    private fun appendQueryParameters(baseUrl: String, query: String): String {
        if (query.isBlank()) {
            return baseUrl
        }

        return when {
            baseUrl.contains("?") && baseUrl.endsWith("?") -> baseUrl + query
            baseUrl.contains("?") && baseUrl.endsWith("&") -> baseUrl + query
            baseUrl.contains("?") -> "$baseUrl&$query"
            else -> "$baseUrl?$query"
        }
    }

    /**
     * Only text wrapped in braces or brackets is parsed, and a parse error yields null instead of
     * a failure, so plain-text replies still count as success.
     */
    private fun parseJson(value: String): Any? {
        val normalized = value.trim()
        if (normalized.isEmpty()) {
            return null
        }

        return try {
            if (normalized.startsWith("{") && normalized.endsWith("}")) {
                JSONObject(normalized)
            } else if (normalized.startsWith("[") && normalized.endsWith("]")) {
                JSONArray(normalized)
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }
    }

    private data class HttpResponse(
        val statusCode: Int,
        val body: String
    )
}
