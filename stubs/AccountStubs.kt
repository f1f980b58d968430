// Plain stand-in for the account and device sign-in services (not the real ones): the paths
// DeviceSessionApiImpl and AccountSessionApiImpl call, answered on StubServer from what each
// request sends. It registers the device ids it is sent, lists the accounts it was set up with,
// and issues tickets, codes and sessions derived from the request; a wrong password is refused.
package com.zalrelia.browser.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class AccountStubs(
    private val accounts: List<Account>,
    private val automaticLoginAllowed: Boolean = true,
    private val sessionSeconds: Long = 3600,
) {
    data class Account(
        val accountId: String,
        val accountName: String,
        val email: String,
        val phone: String,
        val password: String,
    )

    private data class Grant(val deviceId: String, val accountId: String, val service: String)

    val registeredDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val tickets = ConcurrentHashMap<String, Grant>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val sessions = ConcurrentHashMap<String, Grant>()

    fun register(stub: StubServer): AccountStubs {
        route(stub, "/api/device-bootstrap.php") { form ->
            registeredDevices.add(form.getValue("device_id"))
            ok(deviceData(form))
        }
        route(stub, "/api/device-identify.php") { form -> ok(deviceData(form)) }
        route(stub, "/api/login-ticket.php") { form ->
            val account = accounts.firstOrNull { it.accountId == form["account_id"] }
            if (account == null || form["device_id"] !in registeredDevices) refuse(403, "Automatic login is not allowed")
            else ok(ticket(form, account))
        }
        route(stub, "/api/login.php") { form ->
            val identifier = form["identifier"].orEmpty().trim()
            val account = accounts.firstOrNull {
                (identifier == it.email || identifier == it.phone) &&
                    (form["account_id"] == null || form["account_id"] == it.accountId)
            }
            if (account == null || account.password != form["password"]) refuse(401, "Incorrect email, phone or password")
            else ok(ticket(form, account))
        }
        route(stub, "/api/authorize.php") { form ->
            val grant = tickets.remove(form["login_ticket"])
            if (grant == null || grant.accountId != form["account_id"] || grant.deviceId != form["device_id"]) {
                refuse(401, "Login ticket is invalid")
            } else {
                val code = hash("code", form.getValue("login_ticket"))
                codes[code] = grant
                ok(mapOf("code" to code, "accountId" to grant.accountId, "service" to grant.service, "expiresAt" to inSeconds(300)))
            }
        }
        route(stub, "/api/token.php") { form ->
            val grant = codes.remove(form["code"])
            if (form["grant_type"] != "authorization_code" || grant == null || grant.deviceId != form["device_id"]) {
                refuse(400, "Authorization code is invalid")
            } else {
                val sessionId = hash("session", form.getValue("code"))
                sessions[sessionId] = grant
                ok(session(sessionId, grant))
            }
        }
        route(stub, "/api/session.php") { form ->
            val grant = sessions[form["session_id"]]
            if (grant == null || grant.accountId != form["account_id"]) refuse(401, "Session has ended")
            else ok(session(form.getValue("session_id"), grant))
        }
        route(stub, "/api/logout.php") { form ->
            if (sessions.remove(form["session_id"]) == null) refuse(401, "Session has ended") else ok(emptyMap())
        }
        return this
    }

    private fun deviceData(form: Map<String, String>): Map<String, Any> {
        val registered = form["device_id"] in registeredDevices
        return mapOf(
            "registered" to registered,
            "deviceRecognized" to registered,
            "confidence" to if (registered) "HIGH" else "NONE",
            "confidenceScore" to if (registered) 100 else 0,
            "automaticLoginAllowed" to (registered && automaticLoginAllowed),
            "accounts" to if (registered) accounts.map {
                mapOf("accountId" to it.accountId, "accountName" to it.accountName, "email" to it.email, "phone" to it.phone)
            } else emptyList<Any>(),
        )
    }

    private fun ticket(form: Map<String, String>, account: Account): Map<String, Any> {
        val grant = Grant(form.getValue("device_id"), account.accountId, form["service"] ?: "browser")
        val ticket = hash("ticket", grant.deviceId, grant.accountId, System.nanoTime().toString())
        tickets[ticket] = grant
        return mapOf("loginTicket" to ticket, "accountId" to grant.accountId, "service" to grant.service, "expiresAt" to inSeconds(300))
    }

    private fun session(sessionId: String, grant: Grant): Map<String, Any> {
        val account = accounts.first { it.accountId == grant.accountId }
        return mapOf(
            "session" to mapOf(
                "sessionId" to sessionId,
                "accountId" to account.accountId,
                "accountName" to account.accountName,
                "email" to account.email,
                "phone" to account.phone,
                "service" to grant.service,
                "expiresAt" to inSeconds(sessionSeconds),
            ),
        )
    }

    private class Reply(val status: Int, val json: String)

    private fun ok(data: Map<String, Any>) = Reply(200, json(mapOf("success" to true, "message" to "OK", "data" to data)))

    private fun refuse(status: Int, message: String) = Reply(status, json(mapOf("success" to false, "message" to message)))

    private fun route(stub: StubServer, path: String, answer: (Map<String, String>) -> Reply) {
        stub.server.createContext(path) { exchange: HttpExchange ->
            val reply = answer(StubServer.form(StubServer.body(exchange)))
            StubServer.respond(exchange, reply.status, reply.json)
        }
    }

    private fun inSeconds(seconds: Long) = System.currentTimeMillis() / 1000 + seconds

    private fun hash(vararg parts: String): String =
        MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)

    private fun json(value: Any?): String = when (value) {
        null -> "null"
        is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        is Number, is Boolean -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
        is List<*> -> value.joinToString(",", "[", "]") { json(it) }
        else -> json(value.toString())
    }
}
