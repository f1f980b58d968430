// Stand-in for the browser update server (a small working replacement, not the real service): the check endpoint compares the version it is sent with the latest and minimum versions it was set up with, and names APK bytes it serves itself over https (self-signed certificate made for the run).
package com.zalrelia.browser.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class UpdateStub(
    val latestVersion: String,
    val minimumVersion: String,
    val apk: ByteArray,
    val releaseNotes: List<String>
) {
    /** TLS context holding the run's self-signed certificate as both key and trust anchor. */
    val sslContext: SSLContext = selfSignedContext()

    val https: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        createContext(APK_PATH) { exchange ->
            exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
    }

    val downloadUrl: String get() = "https://127.0.0.1:${https.address.port}$APK_PATH"

    private var previousContext: SSLContext? = null
    private var previousFactory: javax.net.ssl.SSLSocketFactory? = null

    /** Makes this JVM's HttpsURLConnection trust the run's certificate (until [stop]). */
    fun trustInThisJvm() {
        previousContext = SSLContext.getDefault()
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        SSLContext.setDefault(sslContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    fun stop() {
        https.stop(0)
        previousContext?.let { SSLContext.setDefault(it) }
        previousFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
    }

    companion object {
        const val CHECK_PATH = "/browser-update.php"
        const val APK_PATH = "/pbx-browser-update.apk"

        /** -1, 0 or 1 comparing dotted numeric versions ("1.0.0" < "1.2"). */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split(".").map { it.toIntOrNull() ?: 0 }
            val y = b.split(".").map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        private fun selfSignedContext(): SSLContext {
            val password = "pbx-stub".toCharArray()
            val file = File.createTempFile("pbx-stub", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", String(password), "-keypass", String(password)
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }

            val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
            // Under Robolectric, Conscrypt is installed ahead of the JDK's providers and the JDK's
            // own TLS then fails to initialise, so TLS is done with Conscrypt wherever it is present.
            val conscrypt = Security.getProvider("Conscrypt")
            val keys = (if (conscrypt != null) KeyManagerFactory.getInstance("PKIX", conscrypt) else KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()))
                .apply { init(keyStore, password) }
            val trust = (if (conscrypt != null) TrustManagerFactory.getInstance("PKIX", conscrypt) else TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()))
                .apply { init(keyStore) }
            return (if (conscrypt != null) SSLContext.getInstance("TLS", conscrypt) else SSLContext.getInstance("TLS"))
                .apply { init(keys.keyManagers, trust.trustManagers, null) }
        }
    }
}

/**
 * Registers the update check on [stub] and starts the https APK server beside it; the check URL is
 * `stub.baseUrl + UpdateStub.CHECK_PATH` (the `pbx.updates.url` setting).
 */
fun registerUpdates(
    stub: StubServer,
    latestVersion: String,
    minimumVersion: String,
    apk: ByteArray,
    releaseNotes: List<String> = emptyList()
): UpdateStub {
    val update = UpdateStub(latestVersion, minimumVersion, apk, releaseNotes)
    update.https.start()
    stub.server.createContext(UpdateStub.CHECK_PATH) { exchange ->
        val query = StubServer.form(exchange.requestURI.rawQuery)
        val version = query["version"]
        if (query["browser_update"] != "1" || version.isNullOrBlank()) {
            StubServer.respond(exchange, 400, """{"success":false,"message":"browser_update and version are required"}""")
            return@createContext
        }
        val json = """{"success":true,""" +
            """"update_required":${UpdateStub.compareVersions(version, minimumVersion) < 0},""" +
            """"update_available":${UpdateStub.compareVersions(version, latestVersion) < 0},""" +
            """"current_version":${quote(version)},"latest_version":${quote(latestVersion)},""" +
            """"minimum_supported_version":${quote(minimumVersion)},"download_url":${quote(update.downloadUrl)},""" +
            """"release_notes":[${releaseNotes.joinToString(",") { quote(it) }}]}"""
        StubServer.respond(exchange, 200, json)
    }
    return update
}

/** A JSON string literal of [text]. */
private fun quote(text: String): String =
    "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("<", "\\u003c") + "\""
