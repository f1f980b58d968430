// Stand-in server for PBX Browser's tests and its start command: the services that can't be had
// here (account and device sign-in, browser updates, ads config, a script's login and report
// endpoints) answered on 127.0.0.1 by the JDK's com.sun.net.httpserver. It is not the real
// service: each area's file in stubs/ registers the paths the app's own clients call, and every
// answer is computed from the request.
package com.zalrelia.browser.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubServer {
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StubServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    companion object {
        /** Reads an `application/x-www-form-urlencoded` body or query string into a map. */
        fun form(text: String?): Map<String, String> =
            text.orEmpty().split("&").filter { it.contains("=") }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

        fun body(exchange: HttpExchange): String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

        fun respond(exchange: HttpExchange, status: Int, json: String, type: String = "application/json") {
            val bytes = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
