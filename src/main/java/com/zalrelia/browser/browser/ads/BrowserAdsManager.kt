/*
 * Fetches the ad configuration with an HTTP GET on the IO dispatcher, parses the JSON body with
 * BrowserAdsConfigParser, and stores the result in the shared volatile config before returning it.
 * A non-2xx status, a blank body or a thrown error stores and returns a disabled config instead.
 * updateConfig writes the same field directly, so readers see whichever write happened last.
 */
package com.zalrelia.browser.browser.ads

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BrowserAdsManager {

    private const val TAG = "PBX_ADS"
    private const val ADS_URL = "https://ads-config.example/index.html"

    /**
     * Volatile so a value written on the IO thread is visible to readers on other threads; the
     * private setter limits writes to this object.
     */
    @Volatile
    var config = BrowserAdsConfig()
        private set

    fun updateConfig(newConfig: BrowserAdsConfig) {
        config = newConfig
    }

    // Loads the ad configuration for about:blank pages; any failure yields a disabled config.
    suspend fun fetchAboutBlankAds(
        version: String = "1.0",
        sessionId: String = "0"
    ): BrowserAdsConfig = withContext(Dispatchers.IO) {

        // When the pbx.ads.url system property is set, it replaces the default base URL. Both
        // query values are URL-encoded, so version "1.0" and session "a b" give
        // v=1.0&session_id=a+b.
        val requestUrl =
            "${System.getProperty("pbx.ads.url") ?: ADS_URL}?about_blank=1&v=${
                URLEncoder.encode(version, "UTF-8")
            }&session_id=${
                URLEncoder.encode(sessionId, "UTF-8")
            }"

        Log.d(TAG, "REQUEST: $requestUrl")

        val connection = URL(requestUrl).openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            // Connecting may take up to 15 seconds and reading up to 30; a timeout throws, and the
            // catch below handles it.
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.useCaches = false
            connection.doInput = true

            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty(
                "X-Requested-With",
                "com.zalrelia.browser"
            )

            val statusCode = connection.responseCode
            Log.d(TAG, "HTTP STATUS: $statusCode")

            // Any status outside 200..299, such as 404 or 500, stores and returns a disabled
            // config without reading the body.
            if (statusCode !in 200..299) {
                Log.e(TAG, "Advertisement request failed: $statusCode")
                return@withContext BrowserAdsConfig(enabled = false).also { config = it }
            }

            val responseText = BufferedReader(
                InputStreamReader(
                    connection.inputStream,
                    Charsets.UTF_8
                )
            ).use { reader ->
                reader.readText()
            }

            Log.d(TAG, "RESPONSE LENGTH: ${responseText.length}")

            // A blank body is treated as disabled instead of being passed to the parser.
            if (responseText.isBlank()) {
                return@withContext BrowserAdsConfig(enabled = false).also { config = it }
            }

            val parsed = BrowserAdsConfigParser.parse(responseText)
            config = parsed

            Log.d(TAG, "ADS ENABLED: ${parsed.enabled}")
            Log.d(TAG, "TOP ENABLED: ${parsed.top.enabled}")
            Log.d(
                TAG,
                "TOP SIZE: ${parsed.top.width}x${parsed.top.height}"
            )
            Log.d(TAG, "BOTTOM ENABLED: ${parsed.bottom.enabled}")
            Log.d(
                TAG,
                "BOTTOM SIZE: ${parsed.bottom.width}x${parsed.bottom.height}"
            )

            parsed

        } catch (throwable: Throwable) {
            Log.e(TAG, "Advertisement request failed", throwable)
            BrowserAdsConfig(enabled = false).also { config = it }

        } finally {
            // Runs after every path above, including the early disabled returns.
            connection.disconnect()
        }
    }
}
