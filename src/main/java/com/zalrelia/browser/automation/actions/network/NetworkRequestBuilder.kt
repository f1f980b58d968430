/*
 * Builds the parameter map for one network request: the script's action first, then the session
 * and device identifiers and an optional login email from ScriptSessionManager, then the script's
 * own key=value pairs parsed from data. Script keys may not reuse a reserved name, so they can
 * only add entries and never replace system values. Bad input raises IllegalArgumentException
 * through require, and missing session values raise IllegalStateException through check. The
 * nested NetworkRequest turns the same map into either a JSON object or a URL-encoded query
 * string.
 */
package com.zalrelia.browser.automation.actions.network

import com.zalrelia.browser.automation.runtime.ScriptSessionManager
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Builds system-managed network request payloads from developer-defined scripts.
 *
 * Developer-defined:
 * - action
 * - data
 *
 * System-managed:
 * - session_id
 * - device_id
 * - login_email
 */
class NetworkRequestBuilder(
    private val sessionManager: ScriptSessionManager
) {

    fun build(action: String, data: String? = null): NetworkRequest {
        val normalizedAction = action.trim()

        require(normalizedAction.isNotBlank()) {
            "Network request requires a developer-defined 'action' parameter."
        }

        val developerParameters = parseData(data)

        // parseData already rejects 'action' with its own message, so this check catches
        // session_id, device_id and login_email, and it runs before the session manager is
        // queried.
        val reservedCollision = developerParameters.keys.firstOrNull { key ->
            key in RESERVED_PARAMETERS
        }

        require(reservedCollision == null) {
            "Network parameter '$reservedCollision' is reserved and cannot be defined by request data."
        }

        val systemManagedParameters = sessionManager.getRequestParameters()

        // A linked map keeps insertion order, so the query string lists action, session_id,
        // device_id, login_email and then the script pairs in the order written.
        val builtParameters = linkedMapOf<String, String>()

        builtParameters[PARAM_ACTION] = normalizedAction

        builtParameters[PARAM_SESSION_ID] = systemManagedParameters[
            PARAM_SESSION_ID
        ].orEmpty().also { value ->
            check(value.isNotBlank()) {
                "Script session_id is unavailable."
            }
        }

        builtParameters[PARAM_DEVICE_ID] = systemManagedParameters[
            PARAM_DEVICE_ID
        ].orEmpty().also { value ->
            check(value.isNotBlank()) {
                "Script device_id is unavailable."
            }
        }

        // login_email is added only when present and non-blank, and unlike the two identifiers its
        // absence is not an error.
        systemManagedParameters[
            PARAM_LOGIN_EMAIL
        ]?.takeIf { value ->
            value.isNotBlank()
        }?.let { value ->
            builtParameters[PARAM_LOGIN_EMAIL] = value
        }

        builtParameters.putAll(developerParameters)

        return NetworkRequest(
            parameters = builtParameters
        )
    }

    /**
     * Example: "page=2; q = a=b ;" gives page to "2" and q to "a=b", because each segment splits
     * at its first '=' and the empty trailing segment is skipped.
     */
    private fun parseData(rawParameters: String?): Map<String, String> {
        if (rawParameters.isNullOrBlank()) {
            return emptyMap()
        }

        val parameters = linkedMapOf<String, String>()

        rawParameters
            .split(";")
            .forEach { segment ->
                val trimmedSegment = segment.trim()

                if (trimmedSegment.isEmpty()) {
                    return@forEach
                }

                val separatorIndex = trimmedSegment.indexOf('=')

                // An index of 0 or -1 rejects segments such as "=x" or "flag", while an empty
                // value such as "k=" is allowed.
                require(separatorIndex > 0) {
                    "Invalid network request parameter: '$trimmedSegment'. Expected key=value."
                }

                val key = trimmedSegment.substring(0, separatorIndex).trim()
                val value = trimmedSegment.substring(separatorIndex + 1).trim()

                require(key.isNotBlank()) {
                    "Network request parameter name cannot be empty."
                }

                // Keys are compared after trimming, so "a=1;a =2" fails as a duplicate.
                require(key !in parameters) {
                    "Duplicate network request parameter: '$key'."
                }

                require(key != PARAM_ACTION) {
                    "'action' must be provided through the network action property and cannot be included inside data."
                }

                parameters[key] = value
            }

        return parameters
    }

    data class NetworkRequest(
        val parameters: Map<String, String>
    ) {
        /**
         * Every value is put as a JSON string, so "2" is sent as "2" and not as a number.
         */
        fun toJson(): JSONObject {
            val jsonObject = JSONObject()

            parameters.forEach { (key, value) ->
                jsonObject.put(key, value)
            }

            return jsonObject
        }

        /**
         * URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c", and the keys are encoded
         * the same way.
         */
        fun toQueryString(): String {
            return parameters.entries.joinToString(separator = "&") { entry ->
                "${encode(entry.key)}=${encode(entry.value)}"
            }
        }

        private fun encode(value: String): String {
            return URLEncoder.encode(value, Charsets.UTF_8.name())
        }
    }

    companion object {
        const val PARAM_ACTION = "action"
        const val PARAM_SESSION_ID = "session_id"
        const val PARAM_DEVICE_ID = "device_id"
        const val PARAM_LOGIN_EMAIL = "login_email"

        val RESERVED_PARAMETERS = setOf(
            PARAM_ACTION,
            PARAM_SESSION_ID,
            PARAM_DEVICE_ID,
            PARAM_LOGIN_EMAIL
        )
    }
}
