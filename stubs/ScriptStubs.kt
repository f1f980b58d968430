// Plain stand-in for a script's login server and the endpoints its http_request/report post to, not a real service.
package com.zalrelia.browser.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * `/script/login` accepts the one account given here and refuses any other with a message;
 * `/script/record` keeps every request's parameters (JSON body or query) and answers with what it
 * got and how many requests it has seen.
 */
class ScriptStubs(private val email: String, private val password: String) {

    val received = CopyOnWriteArrayList<Map<String, String>>()

    fun register(stub: StubServer): ScriptStubs {
        stub.server.createContext("/script/login") { exchange ->
            val request = jsonParameters(StubServer.body(exchange))
            if (request["email"] == email && request["password"] == password) {
                StubServer.respond(exchange, 200, """{"success":true}""")
            } else {
                StubServer.respond(exchange, 401, """{"success":false,"message":"No account matches ${request["email"]}."}""")
            }
        }
        stub.server.createContext("/script/record") { exchange ->
            val parameters = parameters(exchange)
            received += parameters
            val echo = JsonObject(parameters.mapValues { JsonPrimitive(it.value) })
            StubServer.respond(exchange, 200, """{"received":$echo,"count":${received.size}}""")
        }
        return this
    }

    private fun parameters(exchange: HttpExchange): Map<String, String> =
        if (exchange.requestMethod == "POST") jsonParameters(StubServer.body(exchange))
        else StubServer.form(exchange.requestURI.rawQuery)

    private fun jsonParameters(body: String): Map<String, String> =
        (Json.parseToJsonElement(body) as JsonObject).mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }
}
