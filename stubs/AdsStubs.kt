// Stand-in for the about:blank ads config (a plain stand-in, not the real ads service): answers a top and a bottom slot whose HTML it builds from the request's query, or, when set so, a disabled or a malformed config.
package com.zalrelia.browser.stubs

class AdsStub {
    enum class Mode { ENABLED, DISABLED, MALFORMED }

    @Volatile
    var mode = Mode.ENABLED

    /** Query strings of the requests received, oldest first. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()

    companion object {
        const val PATH = "/ads-config/index.html"

        fun slotHtml(slot: String, query: Map<String, String>): String =
            "<html><body><div id=\"pbx-ad-$slot\">PBX $slot ad v${query["v"]} session ${query["session_id"]}</div></body></html>"
    }
}

/** Registers the ads config on [stub]; the `pbx.ads.url` setting is `stub.baseUrl + AdsStub.PATH`. */
fun registerAds(stub: StubServer): AdsStub {
    val ads = AdsStub()
    stub.server.createContext(AdsStub.PATH) { exchange ->
        val query = StubServer.form(exchange.requestURI.rawQuery)
        ads.requests.add(query)
        if (query["about_blank"] != "1") {
            StubServer.respond(exchange, 400, """{"enabled":false}""")
            return@createContext
        }
        fun slot(name: String, height: Int) =
            """{"enabled":true,"format":"html","width":320,"height":$height,"html":${jsonText(AdsStub.slotHtml(name, query))}}"""
        val body = when (ads.mode) {
            AdsStub.Mode.ENABLED ->
                """{"enabled":true,"viewport_scale":1.0,"top":${slot("top", 50)},"bottom":${slot("bottom", 100)},""" +
                    """"version":${jsonText(query["v"].orEmpty())},"session_id":${jsonText(query["session_id"].orEmpty())},"test_mode":true}"""
            AdsStub.Mode.DISABLED ->
                """{"enabled":false,"version":${jsonText(query["v"].orEmpty())},"session_id":${jsonText(query["session_id"].orEmpty())}}"""
            // Cut off mid-object, as a broken config would be.
            AdsStub.Mode.MALFORMED ->
                """{"enabled":true,"top":${slot("top", 50)},"bottom":"""
        }
        StubServer.respond(exchange, 200, body)
    }
    return ads
}

/** A JSON string literal of [text]. */
private fun jsonText(text: String): String =
    "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
