/*
 * Sends a report to a fixed URL as a JSON POST and does not wait for it to arrive. execute checks
 * the URL and asks NetworkRequestBuilder, given the session manager, to build a request from the
 * action name and optional data. It then launches sendRequest on a scope shared by every instance
 * and returns Success at once. sendRequest opens the connection, writes the request's JSON and
 * reads the response code before disconnecting.
 */
package com.zalrelia.browser.automation.actions.network

import com.zalrelia.browser.automation.engine.AutomationAction
import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.automation.runtime.ScriptSessionManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ReportAction(
    private val url: String,
    private val action: String,
    private val data: String? = null,
    private val headers: Map<String, String> = emptyMap(),
    private val sessionManager: ScriptSessionManager,
    private val connectTimeout: Long = 15_000L,
    private val readTimeout: Long = 30_000L
) : AutomationAction {

    private companion object {
        /**
         * One scope serves all instances. The SupervisorJob keeps a failed send from cancelling
         * other sends still in flight, and Dispatchers.IO keeps the blocking socket work off the
         * caller's thread.
         */
        private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override suspend fun execute(context: AutomationContext): AutomationResult {
        try {
            if (url.isBlank()) {
                return AutomationResult.Failure(
                    message = "Report URL cannot be empty."
                )
            }

            // A build error is returned here as Failure, so no send is launched for it.
            val request = try {
                NetworkRequestBuilder(sessionManager).build(
                    action = action,
                    data = data
                )
            } catch (throwable: Throwable) {
                return AutomationResult.Failure(
                    message = throwable.message ?: "Unable to build report request.",
                    cause = throwable
                )
            }

            // Fire-and-forget: delivery errors are ignored and do not affect the result.
            reportScope.launch {
                try {
                    sendRequest(request)
                } catch (_: Throwable) {
                }
            }

            // Success only means the send was started; the caller never sees the server's answer.
            return AutomationResult.Success(
                data = "Report request dispatched."
            )
        } catch (throwable: Throwable) {
            return AutomationResult.Failure(
                message = throwable.message ?: "Report action failed.",
                cause = throwable
            )
        }
    }

    private fun sendRequest(request: NetworkRequestBuilder.NetworkRequest) {
        var connection: HttpURLConnection? = null
        try {
            val targetUrl = URL(url)

            connection = (targetUrl.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Inside apply the bare name refers to the connection's property, so the
                // constructor value must be qualified. Its Long milliseconds become the Int the
                // connection takes.
                connectTimeout = this@ReportAction.connectTimeout.toInt()
                readTimeout = this@ReportAction.readTimeout.toInt()
                useCaches = false
                doInput = true
                doOutput = true

                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")

                // Custom headers are set after the defaults, so a key such as Content-Type
                // replaces the default value.
                headers.forEach { (key, value) ->
                    setRequestProperty(key, value)
                }
            }

            val payload = request.toJson()

            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            // Reading the response code completes the exchange; its value is not used.
            try {
                connection.responseCode
            } catch (_: Throwable) {
            }
        } finally {
            // This runs whether the send succeeds or throws. The null check covers an error from
            // URL or openConnection that happens before connection is assigned.
            connection?.disconnect()
        }
    }
}
