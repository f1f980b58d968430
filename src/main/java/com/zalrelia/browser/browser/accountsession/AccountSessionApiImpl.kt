/*
 * Sends form-encoded POST requests to an account service and turns its JSON replies into
 * AccountSessionResult values. Each public operation builds the device identity fields with
 * buildIdentityParameters, adds its own keys, and hands executeRequest an endpoint plus a parser.
 * executeRequest does the HTTP exchange on the IO dispatcher. It sends a 2xx body to that parser
 * and any other body to parseErrorResponse. Every parser turns a missing or false "success" into
 * Failure, then looks fields up under both camelCase and snake_case names. The results chain
 * together: the ticket from login, confirmAccount or requestAutomaticLogin feeds authorize, the
 * code from authorize feeds exchangeToken, and the session it yields feeds validateSession and
 * logout.
 */
package com.zalrelia.browser.browser.accountsession

import android.util.Log
import com.zalrelia.browser.browser.devicesession.DeviceIdentity
import com.zalrelia.browser.browser.devicesession.PBXAccount
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no instance state. Each call creates its own parameter map, connection and date
 * formatters, so calls share nothing but the constants below.
 */
class AccountSessionApiImpl : AccountSessionApi {

    companion object {
        private const val TAG =
            "PBX_ACCOUNT_API"

        /**
         * executeRequest uses the "pbx.accounts.url" system property instead when it is set.
         * Endpoint paths are appended as plain strings, so a base value must not end with a slash.
         */
        private const val BASE_URL =
            "https://accounts.service.example"

        /**
         * Milliseconds, as HttpURLConnection expects. This limits connection setup; READ_TIMEOUT
         * limits each wait for response data.
         */
        private const val CONNECT_TIMEOUT =
            15000

        private const val READ_TIMEOUT =
            20000

        /**
         * The last fallback in every service lookup, so a parsed ticket, code or session never has
         * an empty service.
         */
        private const val DEFAULT_SERVICE =
            "browser"

        private const val DEVICE_IDENTIFY_ENDPOINT =
            "/api/device-identify.php"

        private const val LOGIN_TICKET_ENDPOINT =
                "/api/login-ticket.php"

        /**
         * Shared by login and confirmAccount. Both replies go through parseLoginTicketResponse.
         */
        private const val LOGIN_ENDPOINT =
                "/api/login.php"

        private const val ACCOUNT_CONFIRM_ENDPOINT =
            "/api/account-confirm.php"

        private const val AUTHORIZE_ENDPOINT =
            "/api/authorize.php"

        private const val TOKEN_ENDPOINT =
            "/api/token.php"

        private const val SESSION_ENDPOINT =
            "/api/session.php"

        private const val LOGOUT_ENDPOINT =
            "/api/logout.php"
    }

    /**
     * Sends only the identity fields. The "decision" in the reply chooses which
     * AccountSessionResult subtype comes back; see parseIdentifyResponse.
     */
    override suspend fun identifyDevice(
        identity: DeviceIdentity
    ): AccountSessionResult {
        return executeRequest(
            endpoint =
                DEVICE_IDENTIFY_ENDPOINT,
            parameters =
                buildIdentityParameters(
                    identity
                ),
            parser =
                ::parseIdentifyResponse
        )
    }

    /**
     * Asks for a login ticket for a known account without sending credentials. The reply is parsed
     * the same way as a password login.
     */
    override suspend fun requestAutomaticLogin(
        identity: DeviceIdentity,
        accountId: String,
        service: String
    ): AccountSessionResult {
        // toMutableMap copies into an insertion-ordered map. The identity fields therefore come
        // first in the body, and the keys added below follow in the order they are set.
        val parameters =
            buildIdentityParameters(
                identity
            ).toMutableMap()

        parameters["account_id"] =
            accountId

        parameters["service"] =
            service

        return executeRequest(
            endpoint =
                LOGIN_TICKET_ENDPOINT,
            parameters =
                parameters,
            parser =
                ::parseLoginTicketResponse
        )
    }

    /**
     * Same endpoint and parser as login, but also sends account_id alongside the credentials.
     */
    override suspend fun confirmAccount(
        identity: DeviceIdentity,
        accountId: String,
        identifier: String,
        password: String,
        service: String
    ): AccountSessionResult {
        val parameters =
            buildIdentityParameters(
                identity
            ).toMutableMap()

        parameters["account_id"] =
            accountId

        parameters["identifier"] =
            identifier

        parameters["password"] =
            password

        parameters["service"] =
            service

        return executeRequest(
            endpoint =
                LOGIN_ENDPOINT,
            parameters =
                parameters,
            parser =
                ::parseLoginTicketResponse
        )
    }

    /**
     * Sends no account_id. parseLoginTicketResponse requires the server to return one, or the
     * result is Failure.
     */
    override suspend fun login(
        identity: DeviceIdentity,
        identifier: String,
        password: String,
        service: String
    ): AccountSessionResult {
        val parameters =
            buildIdentityParameters(identity)
                .toMutableMap()

        parameters["identifier"] = identifier
        parameters["password"] = password
        parameters["service"] = service

        return executeRequest(
            endpoint = LOGIN_ENDPOINT,
            parameters = parameters,
            parser = ::parseLoginTicketResponse
        )
    }

    /**
     * Trades a login ticket for an authorization code. accountId is sent as given and is not taken
     * from loginTicket.accountId.
     */
    override suspend fun authorize(
        identity: DeviceIdentity,
        accountId: String,
        loginTicket: LoginTicket,
        service: String,
        redirectUri: String
    ): AccountSessionResult {
        val parameters =
            buildIdentityParameters(identity)
                .toMutableMap()

        parameters["account_id"] =
            accountId

        parameters["login_ticket"] =
            loginTicket.value

        parameters["service"] =
            service

        parameters["redirect_uri"] =
            redirectUri

        // Logs only whether the ticket is non-blank, never the ticket value itself.
        Log.d(
            TAG,
            "AUTHORIZE PARAMETERS: " +
                    "accountId=$accountId, " +
                    "ticketPresent=${loginTicket.value.isNotBlank()}, " +
                    "service=$service, " +
                    "redirectUri=$redirectUri"
        )

        Log.d(
            TAG,
            "AUTHORIZE: sending request")

        val result = executeRequest(
            endpoint = AUTHORIZE_ENDPOINT,
            parameters = parameters,
            parser = ::parseAuthorizationResponse
        )

        Log.d(
            TAG,
            "AUTHORIZE: executeRequest completed")

        return result
    }

    /**
     * grant_type is fixed. The code value comes from the AuthorizationCode produced by
     * parseAuthorizationResponse, and redirectUri is sent again with it.
     */
    override suspend fun exchangeToken(
        identity: DeviceIdentity,
        authorizationCode: AuthorizationCode,
        service: String,
        redirectUri: String
    ): AccountSessionResult {
        val parameters = buildIdentityParameters(identity).toMutableMap()

        parameters["grant_type"] = "authorization_code"
        parameters["code"] = authorizationCode.value
        parameters["service"] = service
        parameters["redirect_uri"] = redirectUri

        Log.d(
            TAG,
            "TOKEN PARAMETERS: " +
                    "grantType=authorization_code, " +
                    "codePresent=${authorizationCode.value.isNotBlank()}, " +
                    "service=$service, " +
                    "redirectUri=$redirectUri, " +
                    "deviceId=${identity.deviceId}"
        )

        return executeRequest(
            endpoint = TOKEN_ENDPOINT,
            parameters = parameters,
            parser = ::parseTokenResponse
        )
    }

    /**
     * On success, parseSessionResponse builds a new AccountSession whose lastSyncedAt is the local
     * time of parsing.
     */
    override suspend fun validateSession(
        identity: DeviceIdentity,
        session: AccountSession
    ): AccountSessionResult {
        val parameters =
            buildIdentityParameters(identity)
                .toMutableMap()

        parameters["session_id"] =
            session.sessionId

        parameters["account_id"] =
            session.accountId

        parameters["service"] =
            session.service

        return executeRequest(
            endpoint = SESSION_ENDPOINT,
            parameters = parameters,
            parser = ::parseSessionResponse
        )
    }

    /**
     * Success here carries decision NONE and no session; parseLogoutResponse reads nothing from
     * the reply but the success flag.
     */
    override suspend fun logout(
        identity: DeviceIdentity,
        session: AccountSession
    ): AccountSessionResult {
        val parameters =
            buildIdentityParameters(identity)
                .toMutableMap()

        parameters["session_id"] =
            session.sessionId

        parameters["account_id"] =
            session.accountId

        parameters["service"] =
            session.service

        return executeRequest(
            endpoint = LOGOUT_ENDPOINT,
            parameters = parameters,
            parser = ::parseLogoutResponse
        )
    }

    /**
     * Runs the blocking network I/O on the IO dispatcher, so the suspend callers may call from any
     * thread, the main one included.
     */
    private suspend fun executeRequest(
        endpoint: String,
        parameters: Map<String, String>,
        parser: (String) -> AccountSessionResult
    ): AccountSessionResult = withContext(Dispatchers.IO) {
        // Declared outside try so the finally block can disconnect whatever was opened, whichever
        // path leaves the block.
        var connection: HttpURLConnection? = null

        try {
            // The property is read on every request, so changing it affects the next call without
            // building a new instance.
            val url =
                URL(
                    (System.getProperty("pbx.accounts.url") ?: BASE_URL) + endpoint
                )

            Log.d(
                TAG,
                "Request: $endpoint"
            )

            // The cast throws if the URL does not open an HTTP-family connection. The outer catch
            // turns that into Failure.
            connection =
                url.openConnection()
                    as HttpURLConnection

            connection.requestMethod =
                "POST"

            connection.connectTimeout =
                CONNECT_TIMEOUT

            connection.readTimeout =
                READ_TIMEOUT

            connection.doInput =
                true

            // Required before outputStream can be used to send the form body.
            connection.doOutput =
                true

            connection.useCaches =
                false

            connection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded; charset=UTF-8"
            )

            connection.setRequestProperty(
                "Accept",
                "application/json"
            )

            connection.setRequestProperty(
                "X-PBX-Browser",
                "PBX Browser"
            )

            val body =
                buildRequestBody(
                    parameters
                )

            // use closes the writer and the connection's output stream once the body has been
            // written. Reading responseCode afterwards blocks until the status line arrives or
            // READ_TIMEOUT expires.
            OutputStreamWriter(
                connection.outputStream,
                Charsets.UTF_8
            ).use { writer ->
                writer.write(
                    body
                )

                writer.flush()
            }

            // An IOException here, such as a timeout, goes to the outer catch and becomes the
            // generic connection Failure.
            val statusCode =
                connection.responseCode

            Log.d(
                TAG,
                "HTTP status: $statusCode"
            )

            // Error bodies are read as well so the server's message can be surfaced.
            val stream =
                if (
                    statusCode in 200..299
                ) {
                    connection.inputStream
                } else {
                    // errorStream can be null when the server sent no error body. That case is
                    // handled by the elvis return just below.
                    connection.errorStream
                }

            // The elvis return leaves withContext with Failure before any read. The finally block
            // still disconnects.
            val responseText =
                BufferedReader(
                    InputStreamReader(
                        stream ?: return@withContext AccountSessionResult.Failure(
                            "Server returned no response"
                        ),
                        Charsets.UTF_8
                    )
                ).use { reader ->
                    reader.readText()
                }

            Log.d(
                TAG,
                "Response received: ${responseText.length} chars"
            )

            // Parsers only ever see 2xx bodies. Each parser catches its own exceptions, so a 2xx
            // body that is not JSON yields that parser's own "Invalid ... response" Failure.
            if (
                statusCode in 200..299
            ) {
                parser(
                    responseText
                )
            } else {
                Log.e(
                    TAG,
                    "Server returned HTTP $statusCode"
                )

                // A JSON error body keeps the server's text: HTTP 403 with {"message":"Locked"}
                // gives Failure("Locked"). A non-JSON body, such as an HTML error page, makes
                // parseErrorResponse throw, and getOrElse returns the generic message.
                runCatching {
                    parseErrorResponse(
                        responseText
                    )
                }.getOrElse {
                    AccountSessionResult.Failure(
                        "Account service unavailable"
                    )
                }
            }
        } catch (
            throwable: Throwable
        ) {
            // Reached for malformed URLs, DNS or connect failures, timeouts and stream errors.
            // Every such case is reported with the same user-facing message.
            Log.e(
                TAG,
                "Account API request failed",
                throwable
            )

            AccountSessionResult.Failure(
                "Unable to connect to account service"
            )
        } finally {
            // Runs on every exit, including the early return inside the reader construction.
            connection?.disconnect()
        }
    }

    /**
     * Every request starts with these ten keys in this order. A null macAddress is sent as an
     * empty value, so the key is always present, and sdkVersion is turned to text for the form
     * body.
     */
    private fun buildIdentityParameters(
        identity: DeviceIdentity
    ): Map<String, String> {
        return linkedMapOf(
            "device_id" to identity.deviceId,
            "installation_id" to identity.installationId,
            "android_id" to identity.androidId,
            "manufacturer" to identity.manufacturer,
            "model" to identity.model,
            "android_version" to identity.androidVersion,
            "sdk_version" to identity.sdkVersion.toString(),
            "platform" to identity.platform,
            "browser_version" to identity.browserVersion,
            "mac_address" to identity.macAddress.orEmpty()
        )
    }

    /**
     * Form-encodes each key and value, then joins the pairs with "&". For example, identifier "a
     * b@c" becomes identifier=a+b%40c. An empty map gives an empty body.
     */
    private fun buildRequestBody(
        parameters: Map<String, String>
    ): String {
        return parameters.entries
            .joinToString("&") { entry ->
                "${URLEncoder.encode(entry.key, "UTF-8")}=" +
                        URLEncoder.encode(entry.value, "UTF-8")
            }
    }

    /**
     * Maps the server's decision and account list onto a result subtype. Failure arises only from
     * success=false or unparseable JSON.
     */
    private fun parseIdentifyResponse(
        responseText: String
    ): AccountSessionResult {
        return try {
            val root =
                JSONObject(
                    responseText
                )

            val success =
                root.optBoolean(
                    "success",
                    false
                )

            // A missing "success" counts as false. The server's "message" is used when present,
            // otherwise the default text.
            if (!success) {
                return AccountSessionResult.Failure(
                    root.optString(
                        "message",
                        "Device identification failed"
                    )
                )
            }

            // A missing data object is treated as empty. The decision then becomes NONE and the
            // list empty, which ends in Success, not Failure.
            val data =
                root.optJSONObject(
                    "data"
                ) ?: JSONObject()

            val decisionString =
                data.optString(
                    "decision",
                    ""
                ).uppercase(
                    Locale.US
                )

            // Matching ignores case, so "auto_login" and "AUTO_LOGIN" both give AUTO_LOGIN. Any
            // unrecognised or empty value gives NONE.
            val decision =
                parseDecision(
                    decisionString
                )

            // An absent "accounts" key gives an empty list, not an error.
            val accounts =
                parseAccounts(
                    data.optJSONArray(
                        "accounts"
                    )
                )

            // AUTO_LOGIN, AUTHENTICATED and NONE all return the same Success shape. A caller has
            // to read its decision to tell them apart.
            when (decision) {
                AccountSessionDecision.AUTO_LOGIN ->
                    AccountSessionResult.Success(
                        decision =
                            decision,
                        accounts =
                            accounts
                    )

                // Only the first account is offered for confirmation. With an empty list the
                // result falls back to ManualLoginRequired.
                AccountSessionDecision.ACCOUNT_CONFIRMATION ->
                    accounts.firstOrNull()?.let { account ->
                        AccountSessionResult.AccountConfirmationRequired(
                            account
                        )
                    } ?: AccountSessionResult.ManualLoginRequired

                // The list is passed on as parsed, and may be empty.
                AccountSessionDecision.ACCOUNT_SELECTION ->
                    AccountSessionResult.AccountSelectionRequired(
                        accounts
                    )

                AccountSessionDecision.AUTHENTICATED ->
                    AccountSessionResult.Success(
                        decision =
                            decision,
                        accounts =
                            accounts
                    )

                AccountSessionDecision.MANUAL_LOGIN ->
                    AccountSessionResult.ManualLoginRequired

                else ->
                    AccountSessionResult.Success(
                        decision =
                            decision,
                        accounts =
                            accounts
                    )
            }
        } catch (
            throwable: Throwable
        ) {
            Log.e(
                TAG,
                "Unable to parse device identification",
                throwable
            )

            AccountSessionResult.Failure(
                "Invalid server response"
            )
        }
    }

    /**
     * A Success needs both a non-blank ticket and an account id. Service falls back to
     * DEFAULT_SERVICE, and expiry falls back to the current time.
     */
    private fun parseLoginTicketResponse(
        responseText: String
    ): AccountSessionResult {
        return try {
            val root =
                JSONObject(
                    responseText
                )

            val success =
                root.optBoolean(
                    "success",
                    false
                )

            if (!success) {
                return AccountSessionResult.Failure(
                    root.optString(
                        "message",
                        "Authentication failed"
                    )
                )
            }

            val data =
                root.optJSONObject(
                    "data"
                ) ?: JSONObject()

            // firstNonBlank skips whitespace-only values. The value it picks is then trimmed, so "
            // t1 " becomes "t1".
            val loginTicketValue =
                firstNonBlank(
                    data.optString(
                        "loginTicket",
                        ""
                    ),

                    data.optString(
                        "login_ticket",
                        ""
                    )
                ).trim()

            if (loginTicketValue.isBlank()) {
                return AccountSessionResult.Failure(
                    "Login ticket was not returned by server"
                )
            }

            val accountObject =
                data.optJSONObject(
                    "account"
                )

            // The first non-blank value wins, in this order: data.accountId, data.account_id,
            // account.accountId, account.account_id. For example,
            // {"account_id":"","account":{"accountId":"42"}} gives "42".
            val accountId =
                firstNonBlank(
                    data.optString(
                        "accountId",
                        ""
                    ),

                    data.optString(
                        "account_id",
                        ""
                    ),

                    accountObject?.optString(
                        "accountId",
                        ""
                    ).orEmpty(),

                    accountObject?.optString(
                        "account_id",
                        ""
                    ).orEmpty()
                ).trim()

            if (accountId.isBlank()) {
                return AccountSessionResult.Failure(
                    "Account ID was not returned by server"
                )
            }

            // Not trimmed, unlike the ticket and account id. Because DEFAULT_SERVICE comes last,
            // the result is never empty.
            val service =
                firstNonBlank(
                    data.optString(
                        "service",
                        ""
                    ),

                    accountObject?.optString(
                        "service",
                        ""
                    ).orEmpty(),

                    DEFAULT_SERVICE
                )

            // Returns the raw JSON value, number or string, so parseTimestamp can handle both. If
            // both keys are absent or null, the result is null.
            val expiresAtValue =
                firstPresent(
                    data,
                    "expiresAt",
                    "expires_at"
                )

            // An absent or unreadable expiry yields the current time, not null.
            val expiresAt =
                parseTimestamp(
                    expiresAtValue
                )

            val loginTicket =
                LoginTicket(
                    value =
                        loginTicketValue,
                    accountId =
                        accountId,
                    service =
                        service,
                    expiresAt =
                        expiresAt
                )

            Log.d(
                TAG,
                "LOGIN TICKET PARSED: " +
                        "accountId=$accountId, " +
                        "service=$service, " +
                        "ticketPresent=${loginTicketValue.isNotBlank()}"
            )

            // An absent decision in data maps to NONE.
            AccountSessionResult.Success(
                loginTicket = loginTicket,
                decision = parseDecision(data.optString("decision", ""))
            )
        } catch (
            throwable: Throwable
        ) {
            Log.e(
                TAG,
                "Unable to parse login ticket response",
                throwable
            )

            AccountSessionResult.Failure(
                "Invalid authentication response"
            )
        }
    }

    /**
     * Unlike parseIdentifyResponse, a missing data object here is a Failure. The decision on
     * success is always AUTHENTICATED.
     */
    private fun parseAuthorizationResponse(
        responseText: String
    ): AccountSessionResult {
        return try {

            Log.d(
                TAG,
                "AUTH PARSER: START"
            )

            val root =
                JSONObject(
                    responseText
                )

            val success =
                root.optBoolean(
                    "success",
                    false
                )

            if (!success) {
                return AccountSessionResult.Failure(
                    root.optString(
                        "message",
                        "Authorization failed"
                    )
                )
            }

            val data =
                root.optJSONObject(
                    "data"
                ) ?: return AccountSessionResult.Failure(
                    "Authorization response data missing"
                )

            Log.d(
                TAG,
                "AUTH PARSER: data received"
            )

            // Keys are tried in order: "code", then "authorizationCode", then
            // "authorization_code".
            val authorizationCodeValue =
                firstNonBlank(
                    data.optString(
                        "code",
                        ""
                    ),

                    data.optString(
                        "authorizationCode",
                        ""
                    ),

                    data.optString(
                        "authorization_code",
                        ""
                    )
                ).trim()

            if (authorizationCodeValue.isBlank()) {
                return AccountSessionResult.Failure(
                    "Authorization code was not returned by server"
                )
            }

            val accountObject =
                data.optJSONObject(
                    "account"
                )

            // Same four-step account id lookup as the login ticket parser. Data-level keys win
            // over those inside "account".
            val accountId =
                firstNonBlank(
                    data.optString(
                        "accountId",
                        ""
                    ),

                    data.optString(
                        "account_id",
                        ""
                    ),

                    accountObject?.optString(
                        "accountId",
                        ""
                    ).orEmpty(),

                    accountObject?.optString(
                        "account_id",
                        ""
                    ).orEmpty()
                ).trim()

            if (accountId.isBlank()) {
                return AccountSessionResult.Failure(
                    "Account ID was not returned by server"
                )
            }

            val service =
                firstNonBlank(
                    data.optString(
                        "service",
                        ""
                    ),

                    accountObject?.optString(
                        "service",
                        ""
                    ).orEmpty(),

                    DEFAULT_SERVICE
                )

            // A missing or unreadable expiry becomes the current time, as in
            // parseLoginTicketResponse.
            val expiresAt =
                parseTimestamp(
                    firstPresent(
                        data,
                        "expiresAt",
                        "expires_at"
                    )
                )

            Log.d(
                TAG,
                "AUTH PARSER: " +
                        "accountId=$accountId " +
                        "service=$service " +
                        "codePresent=" +
                        "${authorizationCodeValue.isNotBlank()}"
            )

            val authorizationCode =
                AuthorizationCode(
                    value =
                        authorizationCodeValue,

                    accountId =
                        accountId,

                    service =
                        service,

                    expiresAt =
                        expiresAt
                )

            AccountSessionResult.Success(
                authorizationCode =
                    authorizationCode,

                decision =
                    AccountSessionDecision
                        .AUTHENTICATED
            )

        } catch (
            throwable: Throwable
        ) {

            Log.e(
                TAG,
                "Unable to parse authorization response",
                throwable
            )

            AccountSessionResult.Failure(
                "Invalid authorization response"
            )
        }
    }

    /**
     * Requires a data object, then leaves all field extraction to parseAccountSession.
     */
    private fun parseTokenResponse(
        responseText: String
    ): AccountSessionResult {
        return try {
            val root =
                JSONObject(
                    responseText
                )

            val success =
                root.optBoolean(
                    "success",
                    false
                )

            if (!success) {
                return AccountSessionResult.Failure(
                    root.optString(
                        "message",
                        "Token exchange failed"
                    )
                )
            }

            val data =
                root.optJSONObject("data")
                    ?: return AccountSessionResult.Failure(
                        "Token response data missing"
                    )

            Log.d(
                TAG,
                "TOKEN PARSER: data received"
            )

            parseAccountSession(data)

        } catch (throwable: Throwable) {

            Log.e(
                TAG,
                "Unable to parse token response",
                throwable
            )

            AccountSessionResult.Failure(
                "Invalid token response"
            )
        }
    }

    /**
     * Unlike parseTokenResponse, a missing data object is not rejected here.
     */
    private fun parseSessionResponse(
        responseText: String
    ): AccountSessionResult {
        return try {
            val root =
                JSONObject(
                    responseText
                )

            val success =
                root.optBoolean(
                    "success",
                    false
                )

            if (!success) {
                return AccountSessionResult.Failure(
                    root.optString(
                        "message",
                        "Session validation failed"
                    )
                )
            }

            val data =
                root.optJSONObject(
                    "data"
                )

            if (data != null) {
                parseAccountSession(
                    data
                )
            } else {
                // An empty object has no session id, so this path always ends in Failure("Session
                // ID was not returned by server").
                parseAccountSession(
                    JSONObject()
                )
            }
        } catch (
            throwable: Throwable
        ) {
            Log.e(
                TAG,
                "Unable to parse session response",
                throwable
            )

            AccountSessionResult.Failure(
                "Invalid session response"
            )
        }
    }

    /**
     * Accepts fields nested under "session" and "account" or placed flat in data, and checks the
     * nested locations first. Session id and account id are required; name, email and phone may be
     * null.
     */
    private fun parseAccountSession(
        data: JSONObject
    ): AccountSessionResult {
        return try {

            // With no "session" object, sessionObject is data itself, so the nested and flat
            // lookups below read the same object.
            val sessionObject =
                data.optJSONObject("session") ?: data

            // "account" is searched in data first, then inside the session object.
            val accountObject =
                data.optJSONObject("account")
                    ?: sessionObject.optJSONObject("account")

            // For {"session":{"session_id":"s1"},"account":{"accountId":"7"}}, sessionId is "s1"
            // and accountId below resolves to "7" through accountObject.
            val sessionId =
                firstNonBlank(
                    sessionObject.optString("sessionId", ""),
                    sessionObject.optString("session_id", ""),
                    data.optString("sessionId", ""),
                    data.optString("session_id", "")
                ).trim()

            if (sessionId.isBlank()) {
                Log.e(TAG, "TOKEN PARSER: sessionId missing")
                return AccountSessionResult.Failure(
                    "Session ID was not returned by server"
                )
            }

            // Session-level keys win, then data-level keys, then the account object, each with
            // camelCase before snake_case.
            val accountId =
                firstNonBlank(
                    sessionObject.optString("accountId", ""),
                    sessionObject.optString("account_id", ""),
                    data.optString("accountId", ""),
                    data.optString("account_id", ""),
                    accountObject?.optString("accountId", "").orEmpty(),
                    accountObject?.optString("account_id", "").orEmpty()
                ).trim()

            Log.d(
                TAG,
                "TOKEN PARSER: " +
                        "sessionIdPresent=${sessionId.isNotBlank()}, " +
                        "accountId=$accountId"
            )

            if (accountId.isBlank()) {
                Log.e(TAG, "TOKEN PARSER: accountId missing")
                return AccountSessionResult.Failure(
                    "Account ID was not returned by server"
                )
            }

            // Each source returns null unless the trimmed value is non-blank. A blank name in the
            // session object therefore falls through to the account object, then to data.
            val accountName =
                firstNullable(
                    sessionObject,
                    "accountName",
                    "account_name"
                ) ?: firstNullable(
                    accountObject,
                    "accountName",
                    "account_name"
                ) ?: firstNullable(
                    data,
                    "accountName",
                    "account_name"
                )

            // Email and phone are looked up under a single key each, with no snake_case variant.
            val email =
                firstNullable(sessionObject, "email")
                    ?: firstNullable(accountObject, "email")
                    ?: firstNullable(data, "email")

            val phone =
                firstNullable(sessionObject, "phone")
                    ?: firstNullable(accountObject, "phone")
                    ?: firstNullable(data, "phone")

            // Here data is checked before the account object, while the account id lookup checks
            // the account object last too. DEFAULT_SERVICE keeps the result non-empty.
            val service =
                firstNonBlank(
                    sessionObject.optString("service", ""),
                    data.optString("service", ""),
                    accountObject?.optString("service", "").orEmpty(),
                    DEFAULT_SERVICE
                )

            // The session object's expiry wins over data's. If neither has one, parseTimestamp
            // returns the current time.
            val expiresAt =
                parseTimestamp(
                    firstPresent(sessionObject, "expiresAt", "expires_at")
                        ?: firstPresent(data, "expiresAt", "expires_at")
                )

            // lastSyncedAt is the device clock at parse time, not a server value.
            val session =
                AccountSession(
                    accountId = accountId,
                    accountName = accountName,
                    email = email,
                    phone = phone,
                    service = service,
                    sessionId = sessionId,
                    expiresAt = expiresAt,
                    lastSyncedAt = System.currentTimeMillis()
                )

            Log.d(
                TAG,
                "ACCOUNT SESSION CREATED: " +
                        "accountId=$accountId, " +
                        "accountName=$accountName, " +
                        "email=$email, " +
                        "service=$service, " +
                        "sessionPresent=${sessionId.isNotBlank()}"
            )

            AccountSessionResult.Success(
                session = session,
                decision = AccountSessionDecision.AUTHENTICATED
            )

        } catch (throwable: Throwable) {

            Log.e(TAG, "Unable to parse account session", throwable)

            AccountSessionResult.Failure(
                "Invalid account session response"
            )
        }
    }

    /**
     * Only the success flag and message are read; any other content of the reply is ignored.
     */
    private fun parseLogoutResponse(
        responseText: String
    ): AccountSessionResult {
        return try {
            val root =
                JSONObject(
                    responseText
                )

            val success =
                root.optBoolean(
                    "success",
                    false
                )

            if (!success) {
                return AccountSessionResult.Failure(
                    root.optString(
                        "message",
                        "Logout failed"
                    )
                )
            }

            AccountSessionResult.Success(
                decision =
                    AccountSessionDecision.NONE
            )
        } catch (
            throwable: Throwable
        ) {
            Log.e(
                TAG,
                "Unable to parse logout response",
                throwable
            )

            AccountSessionResult.Failure(
                "Invalid logout response"
            )
        }
    }

    /**
     * Throws JSONException when the body is not a JSON object. executeRequest wraps this call in
     * runCatching to handle that.
     */
    private fun parseErrorResponse(
        responseText: String
    ): AccountSessionResult {
        val root =
            JSONObject(
                responseText
            )

        return AccountSessionResult.Failure(
            root.optString(
                "message",
                "Account service unavailable"
            )
        )
    }

    /**
     * Uppercases with Locale.US, so the match does not depend on the device locale. Empty or
     * unknown text gives NONE.
     */
    private fun parseDecision(
        value: String
    ): AccountSessionDecision {
        return when (value.uppercase(Locale.US)) {
            "AUTO_LOGIN" ->
                AccountSessionDecision.AUTO_LOGIN

            "AUTHENTICATED" ->
                AccountSessionDecision.AUTHENTICATED

            "ACCOUNT_CONFIRMATION" ->
                AccountSessionDecision.ACCOUNT_CONFIRMATION

            "ACCOUNT_SELECTION" ->
                AccountSessionDecision.ACCOUNT_SELECTION

            "MANUAL_LOGIN" ->
                AccountSessionDecision.MANUAL_LOGIN

            else ->
                AccountSessionDecision.NONE
        }
    }

    /**
     * Keeps the array's order. Entries that are not objects, or that lack a non-blank account id,
     * are skipped. For example, [{"account_id":"1"},"x",{"accountName":"n"}] gives one account, id
     * "1", with other fields null.
     */
    private fun parseAccounts(
        jsonArray: JSONArray?
    ): List<PBXAccount> {
        if (jsonArray == null) {
            return emptyList()
        }

        val result =
            mutableListOf<PBXAccount>()

        for (index in 0 until jsonArray.length()) {
            val item =
                jsonArray.optJSONObject(
                    index
                ) ?: continue

            val accountId =
                firstNonBlank(
                    item.optString(
                        "accountId",
                        ""
                    ),
                    item.optString(
                        "account_id",
                        ""
                    )
                ).trim()

            if (accountId.isBlank()) {
                continue
            }

            // Name, email and phone are read only under camelCase keys. lastUsedAt also accepts
            // "last_used_at".
            result.add(
                PBXAccount(
                    accountId =
                        accountId,

                    accountName =
                        nullableString(
                            item,
                            "accountName"
                        ),

                    email =
                        nullableString(
                            item,
                            "email"
                        ),

                    phone =
                        nullableString(
                            item,
                            "phone"
                        ),
                    lastUsedAt =
                        nullableString(
                            item,
                            "lastUsedAt"
                        ) ?: nullableString(
                            item,
                            "last_used_at"
                        )
                )
            )
        }

        return result
    }

    /**
     * Returns the trimmed text, or null when the object is null, the key is missing, or the value
     * is blank.
     */
    private fun nullableString(
        objectItem: JSONObject?,
        key: String
    ): String? {
        if (objectItem == null) {
            return null
        }

        return objectItem.optString(
            key,
            ""
        ).trim().ifBlank {
            null
        }
    }
    /**
     * Returns the first argument that is not blank, untrimmed. If every argument is blank, it
     * returns an empty string.
     */
    private fun firstNonBlank(
        vararg values: String
    ): String {
        return values.firstOrNull {
            it.isNotBlank()
        }.orEmpty()
    }

    /**
     * Unlike firstPresent, a blank value does not stop the search. The next key is tried, and null
     * is returned only if none has text.
     */
    private fun firstNullable(
        objectItem: JSONObject?,
        vararg keys: String
    ): String? {
        if (objectItem == null) {
            return null
        }

        keys.forEach { key ->
            nullableString(
                objectItem,
                key
            )?.let {
                // This return sits inside the inline forEach lambda, so it exits firstNullable
                // itself with the first match.
                return it
            }
        }

        return null
    }

    /**
     * Skips keys that are missing or hold JSON null. Any other value, including an empty string,
     * stops the search and is returned as is.
     */
    private fun firstPresent(
        objectItem: JSONObject,
        vararg keys: String
    ): Any? {
        keys.forEach { key ->
            if (
                objectItem.has(
                    key
                ) &&
                !objectItem.isNull(
                    key
                )
            ) {
                return objectItem.opt(
                    key
                )
            }
        }

        return null
    }

    /**
     * Checks in this order: missing value, number, non-string, blank string, numeric string, date
     * text. Every path that cannot produce a time returns the current time, so the result is never
     * null.
     */
    private fun parseTimestamp(
        value: Any?
    ): Long {
        if (
            value == null ||
            value == JSONObject.NULL
        ) {
            return System.currentTimeMillis()
        }

        // Fractional numbers are truncated by toLong before the seconds-or-milliseconds check.
        if (value is Number) {
            return normalizeEpoch(
                value.toLong()
            )
        }

        if (value !is String) {
            return System.currentTimeMillis()
        }

        val string =
            value.trim()

        if (string.isBlank()) {
            return System.currentTimeMillis()
        }

        // A numeric string behaves like a number. For example, "1500" is below the threshold and
        // becomes 1_500_000.
        string.toLongOrNull()
            ?.let {
                return normalizeEpoch(
                    it
                )
            }

        // Patterns are tried in order and the first that parses wins. Offset forms come first,
        // then a literal Z, then a plain date and time with a space separator.
        parseDate(
            string,
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss"
        )?.let {
            return it
        }

        return System.currentTimeMillis()
    }

    /**
     * Returns null only for a missing or JSON-null input, or a parsed result of zero or below.
     * Unreadable text still comes back as the current time, through parseTimestamp.
     */
    private fun parseNullableTimestamp(
        value: Any?
    ): Long? {
        if (
            value == null ||
            value == JSONObject.NULL
        ) {
            return null
        }

        val parsed =
            parseTimestamp(
                value
            )

        return parsed.takeIf {
            it > 0L
        }
    }

    /**
     * A fresh formatter is made per pattern, and parse errors are swallowed so the next pattern
     * gets its turn. Null is returned when no pattern matches.
     */
    private fun parseDate(
        value: String,
        vararg patterns: String
    ): Long? {
        patterns.forEach { pattern ->
            try {
                val formatter =
                    SimpleDateFormat(
                        pattern,
                        Locale.US
                    )

                // Patterns without an offset, including the literal 'Z' ones, are read as UTC. The
                // XXX patterns take the offset written in the text.
                formatter.timeZone =
                    TimeZone.getTimeZone(
                        "UTC"
                    )

                formatter
                    .parse(
                        value
                    )
                    ?.let {
                        return it.time
                    }
            } catch (
                ignored: Exception
            ) {
            }
        }

        return null
    }

    // Values below 10^12 are taken as epoch seconds and converted to milliseconds.
    private fun normalizeEpoch(
        value: Long
    ): Long {
        // For example, 1_500_000_000 becomes 1_500_000_000_000, while 1_500_000_000_000 is
        // returned unchanged. Zero and negative values are also multiplied.
        return if (
            value < 1_000_000_000_000L
        ) {
            value * 1000L
        } else {
            value
        }
    }
}
