/*
 * Clears the browsing data types the user picked from a WebView, as a fixed chain: the whole
 * WebView cache is cleared synchronously, then cookies and site data if selected, then history if
 * selected, and onComplete runs at the end of whichever path is taken. The site-data step gathers
 * candidate URLs and deletes matching WebStorage origins. It then overwrites each cookie name
 * found for those URLs with expired cookies in every Domain and Path scope, flushes, and re-reads
 * each URL's cookies for logging before history runs. Every URL is filtered by isValidNonPBXUrl,
 * which rejects URLs with no parseable host.
 */
package com.zalrelia.browser.browser.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata.BrowserClearDataTimeRange
import com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata.BrowserClearDataType
import java.net.URI
import java.util.Locale

/**
 * =========================================================
 * EXTERNAL / NON-PBX BROWSING DATA MANAGER
 * ---------------------------------------------------------
 * - Cached images and files clear WebView's own cache
 *   through WebView.clearCache(true).
 * - Cookies and site data delete WebStorage origins and expire
 *   cookies of NON-PBX hosts only.
 * - Browsing history is cleared through BrowserHistoryManager.
 * =========================================================
 */
object BrowserBrowsingDataManager {

    private const val TAG = "BrowserBrowsingDataManager"

    /**
     * Root domain of PBX hosts. While empty, every host is treated
     * as a PBX host.
     */
    private const val PBX_ROOT_DOMAIN = ""

    /**
     * Entry point for the clear. Cache clearing ignores timeRange and affects the whole WebView
     * cache; only the history step uses timeRange. onComplete may run later on another callback,
     * so callers must not assume the work is done when this returns.
     */
    fun clear(
        webView: WebView,
        timeRange: BrowserClearDataTimeRange,
        dataTypes: Set<BrowserClearDataType>,
        onComplete: () -> Unit
    ) {
        Log.d(TAG, "====================================================")
        Log.d(TAG, "START NON-PBX CLEAR")
        Log.d(TAG, "timeRange=$timeRange")
        Log.d(TAG, "dataTypes=$dataTypes")

        // An empty selection returns at once, without touching the WebView or the cookie store.
        if (dataTypes.isEmpty()) {
            Log.d(TAG, "Nothing selected")
            onComplete()
            return
        }

        if (dataTypes.contains(BrowserClearDataType.CACHED_IMAGES_AND_FILES)) {
            Log.d(TAG, "====================================================")
            Log.d(TAG, "V1 GLOBAL CACHE CLEAR")
            Log.d(TAG, "Calling WebView.clearCache(true)")

            // clearCache(true) also removes disk files; a failure is only logged, so the other
            // selected types still run.
            runCatching {
                webView.clearCache(true)
            }.onSuccess {
                Log.d(TAG, "WebView.clearCache(true) completed")
            }.onFailure {
                Log.e(TAG, "WebView.clearCache(true) failed", it)
            }

            Log.d(TAG, "V1 GLOBAL CACHE CLEAR FINISHED")
            Log.d(TAG, "====================================================")
        }

        // History is chained inside the site-data callback because cookie deletion finishes
        // asynchronously; calling it directly here would let onComplete fire before cookies are
        // expired.
        if (dataTypes.contains(BrowserClearDataType.COOKIES_AND_SITE_DATA)) {
            clearNonPBXSiteData(webView) {
                clearHistoryIfRequested(webView, timeRange, dataTypes, onComplete)
            }
        } else {
            clearHistoryIfRequested(webView, timeRange, dataTypes, onComplete)
        }
    }

    /**
     * Last link of the chain, so it owns the final onComplete call on both the skipped and the
     * executed path.
     */
    private fun clearHistoryIfRequested(
        webView: WebView,
        timeRange: BrowserClearDataTimeRange,
        dataTypes: Set<BrowserClearDataType>,
        onComplete: () -> Unit
    ) {
        if (dataTypes.contains(BrowserClearDataType.BROWSING_HISTORY).not()) {
            Log.d(TAG, "NON-PBX history not selected")
            Log.d(TAG, "NON-PBX clear completed")
            onComplete()
            return
        }

        Log.d(TAG, "Clearing NON-PBX history: timeRange=$timeRange")

        // Failures are caught so that onComplete is still reached. For example, millis of
        // 3_600_000 gives since = now − 1 hour; a null millis passes null for since.
        runCatching {
            val context = webView.context.applicationContext

            // Only the visits made within the time range are cleared.
            BrowserHistoryManager(context).clearNonPBXHistory(
                since = timeRange.millis?.let { System.currentTimeMillis() - it }
            )
        }.onSuccess {
            Log.d(TAG, "NON-PBX history deletion completed")
        }.onFailure {
            Log.e(TAG, "NON-PBX history deletion failed", it)
        }

        Log.d(TAG, "NON-PBX clear completed")
        onComplete()
    }

    /**
     * Collects candidate URLs, deletes matching WebStorage origins, expires their cookies, then
     * verifies. onComplete is reached only from inside the getOrigins callback.
     */
    private fun clearNonPBXSiteData(
        webView: WebView,
        onComplete: () -> Unit
    ) {
        Log.d(TAG, "====================================================")
        Log.d(TAG, "START NON-PBX SITE DATA FETCH")

        // A linked set drops duplicates and keeps the order current page, history, storage
        // origins, which is also the order used later for cookie reads and verification.
        val urls = linkedSetOf<String>()

        // A null, blank or rejected current URL is skipped rather than added.
        webView.url?.trim()?.ifBlank { null }?.let { url ->
            if (isValidNonPBXUrl(url)) {
                urls.add(url)
                Log.d(TAG, "[FETCH CANDIDATE] current=$url")
            }
        }

        // A failed history read is logged, and the step goes on with the other candidate sources.
        runCatching {
            val history = BrowserHistoryManager(webView.context.applicationContext)

            history.getNonPBXHistory().forEach { entry ->
                if (isValidNonPBXUrl(entry.url)) {
                    urls.add(entry.url)
                    Log.d(TAG, "[FETCH CANDIDATE] history=${entry.url}")
                }
            }
        }.onFailure {
            Log.e(TAG, "Unable to fetch NON-PBX history candidates", it)
        }

        // getOrigins is asynchronous, so all later work, including onComplete, happens inside this
        // callback.
        WebStorage.getInstance().getOrigins { origins ->
            val originUrls = origins.keys
                .mapNotNull { it?.toString()?.trim()?.ifBlank { null } }
                .distinct()

            originUrls.forEach { url ->
                if (isValidNonPBXUrl(url)) {
                    urls.add(url)
                    Log.d(TAG, "[FETCH CANDIDATE] storage=$url")
                }
            }

            Log.d(TAG, "${urls.size}")

            // Only storage origins are passed to deleteOrigin; current-page and history URLs are
            // used just for cookie lookups.
            val nonPbxOriginUrls = originUrls.filter { origin ->
                isValidNonPBXUrl(origin)
            }

            nonPbxOriginUrls.forEach { origin ->
                runCatching {
                    WebStorage.getInstance().deleteOrigin(origin)
                }.onSuccess {
                    Log.d(TAG, "[DELETE RECORD] WebStorage origin=$origin")
                }.onFailure {
                    Log.e(TAG, "Unable to delete NON-PBX WebStorage: $origin", it)
                }
            }

            val records = fetchCookieRecords(urls)

            // With no cookies to expire, deletion is skipped, but the verification pass still
            // runs, so onComplete keeps a single path.
            if (records.isEmpty()) {
                Log.d(TAG, "No NON-PBX cookie records found")
                verifyAfterFlush(CookieManager.getInstance(), urls.toList(), onComplete)
                return@getOrigins
            }

            deleteCookieRecords(records) {
                verifyAfterFlush(CookieManager.getInstance(), urls.toList(), onComplete)
            }
        }
    }

    /**
     * Reads the Cookie header for each URL and turns each cookie name into a record. Records are
     * keyed by "url::name", so the same name under two URLs gives two records. A failed or blank
     * read yields none for that URL.
     */
    private fun fetchCookieRecords(urls: Set<String>): List<CookieRecord> {
        val cookieManager = CookieManager.getInstance()
        val records = linkedMapOf<String, CookieRecord>()

        urls.forEach { url ->
            if (isValidNonPBXUrl(url).not()) return@forEach

            val cookieHeader = runCatching {
                cookieManager.getCookie(url)
            }.getOrElse {
                Log.e(TAG, "Cookie fetch failed: $url", it)
                null
            }

            if (cookieHeader.isNullOrBlank()) {
                Log.d(TAG, "[FETCH] $url -> 0 cookies")
                return@forEach
            }

            val cookieNames = parseCookieNames(cookieHeader)

            Log.d(TAG, "[FETCH] $url -> ${cookieNames.size} cookie records")

            cookieNames.forEach { name ->
                val id = buildCookieRecordId(url, name)

                records[id] = CookieRecord(
                    id = id,
                    url = url,
                    name = name
                )

                Log.d(TAG, "[FETCH RECORD] id=$id")
            }
        }

        return records.values.toList()
    }

    /**
     * Expires every record in every scope and calls onComplete after all setCookie calls have
     * reported back, then flushes.
     */
    private fun deleteCookieRecords(
        records: List<CookieRecord>,
        onComplete: () -> Unit
    ) {
        if (records.isEmpty()) {
            onComplete()
            return
        }

        val cookieManager = CookieManager.getInstance()
        var remaining = records.sumOf { cookieScopes(it.url).size } * 2
        var finished = false

        fun finishOne() {
            remaining--
            if (remaining <= 0 && !finished) {
                finished = true

                runCatching {
                    cookieManager.flush()
                }.onSuccess {
                    Log.d(TAG, "CookieManager.flush() completed")
                }.onFailure {
                    Log.e(TAG, "CookieManager.flush() failed", it)
                }

                onComplete()
            }
        }

        // A cookie is expired only by one with its own Domain and Path, which getCookie does not
        // report, so each record is expired in every scope a cookie sent to its URL can have.
        records.forEach { record -> cookieScopes(record.url).forEach { scope ->
            val expiredNonSecure = buildExpiredCookie(record.name, secure = false, scope)
            Log.d(TAG, "[DELETE RECORD] id=${record.id} secure=false")
            runCatching {
                cookieManager.setCookie(record.url, expiredNonSecure) { success ->
                    Log.d(TAG, "[DELETE CALLBACK] id=${record.id} secure=false success=$success")
                    finishOne()
                }
            }.onFailure {
                Log.e(TAG, "[DELETE ERROR] id=${record.id}", it)
                finishOne()
            }

            /**
             * The Secure variant is set against an https URL so that a Secure cookie can be
             * written for that host.
             */
            val secureUrl = ensureHttps(record.url)
            val expiredSecure = buildExpiredCookie(record.name, secure = true, scope)
            Log.d(TAG, "[DELETE RECORD] id=${record.id} secure=true")
            runCatching {
                cookieManager.setCookie(secureUrl, expiredSecure) { success ->
                    Log.d(TAG, "[DELETE CALLBACK] id=${record.id} secure=true success=$success")
                    finishOne()
                }
            }.onFailure {
                Log.e(TAG, "[DELETE ERROR] id=${record.id} secure=true", it)
                finishOne()
            }
        } }
    }

    /**
     * Flushes, then re-reads each URL's cookies only to log any names still present; nothing is
     * retried or deleted here.
     */
    private fun verifyAfterFlush(
        cookieManager: CookieManager,
        urls: List<String>,
        onComplete: () -> Unit
    ) {
        runCatching {
            cookieManager.flush()
        }.onSuccess {
            Log.d(TAG, "Verification flush completed")
        }.onFailure {
            Log.e(TAG, "Verification flush failed", it)
        }

        // Walks the URLs one at a time. Rejected URLs recurse immediately, while checked ones post
        // the next step after 50 ms on the main looper. If no URL is checked, onComplete runs on
        // the caller's thread.
        fun checkNext(index: Int) {
            if (index >= urls.size) {
                Log.d(TAG, "====================================================")
                Log.d(TAG, "NON-PBX COOKIE VERIFICATION COMPLETE")
                Log.d(TAG, "====================================================")
                onComplete()
                return
            }

            val url = urls[index]
            val next = index + 1

            if (isValidNonPBXUrl(url).not()) {
                checkNext(next)
                return
            }

            val remaining = runCatching {
                cookieManager.getCookie(url)
            }.getOrElse {
                Log.e(TAG, "[VERIFY ERROR] $url", it)
                null
            }

            val remainingNames = if (remaining.isNullOrBlank()) {
                emptyList()
            } else {
                parseCookieNames(remaining)
            }

            Log.d(TAG, "[VERIFY] $url -> ${remainingNames.size} cookies")

            if (remainingNames.isNotEmpty()) {
                Log.d(TAG, "[VERIFY REMAINING] $url -> ${remainingNames.joinToString(", ")}")
            }

            Handler(Looper.getMainLooper()).postDelayed({
                checkNext(next)
            }, 50)
        }

        checkNext(0)
    }

    private fun buildCookieRecordId(url: String, name: String): String {
        return "$url::$name"
    }

    /**
     * Only the names are parsed from a "name=value; …" header. For example, "a=1; b=2; =x; c"
     * gives [a, b]: "=x" has its separator at index 0, and "c" has none.
     */
    private fun parseCookieNames(cookieHeader: String): List<String> {
        return cookieHeader
            .split(";")
            .map { it.trim() }
            .mapNotNull { part ->
                val separator = part.indexOf("=")
                if (separator > 0) {
                    part.substring(0, separator).trim().ifBlank { null }
                } else {
                    null
                }
            }
            .distinct()
    }

    /**
     * The paths a cookie sent to the URL can have: the root and each leading part of the URL's
     * path.
     */
    internal fun cookiePaths(url: String): List<String> {
        val segments = runCatching { URI(url.trim()).path }.getOrNull().orEmpty().split("/").filter { it.isNotEmpty() }
        return (0..segments.size).map { "/" + segments.take(it).joinToString("/") }
    }

    /**
     * The Domain and Path attributes of a cookie sent to the URL: host-only or the host and each
     * parent domain, with each of its paths.
     */
    private fun cookieScopes(url: String): List<String> {
        val labels = extractHost(url).orEmpty().split(".")
        val domains = listOf("") + (0 until labels.size - 1).map { "; Domain=" + labels.drop(it).joinToString(".") }
        return domains.flatMap { domain -> cookiePaths(url).map { path -> "$domain; Path=$path" } }
    }

    /**
     * For example, ("sid", true, "; Path=/") yields "sid=; Max-Age=0; Expires=Thu, 01 Jan 1970
     * 00:00:00 GMT; Path=/; Secure". Both Max-Age and Expires are in the past, so the cookie is
     * dropped on write.
     */
    private fun buildExpiredCookie(
        name: String,
        secure: Boolean,
        scope: String
    ): String {
        return buildString {
            append(name)
            append("=")
            append("; Max-Age=0")
            append("; Expires=Thu, 01 Jan 1970 00:00:00 GMT")
            append(scope)

            if (secure) {
                append("; Secure")
            }
        }
    }

    private fun ensureHttps(url: String): String {
        return if (url.startsWith("https://", ignoreCase = true)) {
            url
        } else {
            "https://" + url.substringAfter("://", url)
        }
    }

    /**
     * A URL whose host cannot be extracted counts as invalid, so it is skipped by every
     * collection, deletion and verification step.
     */
    private fun isValidNonPBXUrl(url: String): Boolean {
        val host = extractHost(url) ?: return false
        return isPBXHost(host).not()
    }

    /**
     * A parse exception yields null. Lowercasing with Locale.US keeps host comparison independent
     * of the device language.
     */
    private fun extractHost(url: String): String? {
        return runCatching {
            URI(url.trim()).host
                ?.lowercase(Locale.US)
                ?.trimEnd(*charArrayOf())
        }.getOrNull()
    }

    private fun isPBXHost(host: String): Boolean {
        val normalized = host.trim().lowercase(Locale.US).trimEnd(*charArrayOf())

        // The suffix match makes subdomains of the root domain count as PBX hosts, as well as the
        // root itself.
        return normalized == PBX_ROOT_DOMAIN || normalized.endsWith(PBX_ROOT_DOMAIN)
    }

    /**
     * One cookie name seen at one URL; id is the deduplication key used in fetchCookieRecords.
     */
    private data class CookieRecord(
        val id: String,
        val url: String,
        val name: String
    )
}
