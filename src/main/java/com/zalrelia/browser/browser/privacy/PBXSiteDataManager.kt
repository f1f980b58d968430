/*
 * Finds the websites a WebView has data for, measures that data per host and deletes the data,
 * history and cache of hosts the caller selects. Discovery gathers hosts from the current page,
 * the PBX history and the WebStorage origins, then measures each one asynchronously and reports
 * the results once through a callback. Clearing runs as a chain of callbacks: site data deletion
 * (WebStorage origins, then expired-cookie overwrites, then a verification pass) must finish
 * before history and cache are handled. Every host passes through extractPBXHost or
 * normalizePBXHost, which keep only hosts that isPBXHost accepts. Both public entry points always
 * end by invoking their callback exactly once, even when nothing matches.
 */
package com.zalrelia.browser.browser.privacy

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

import com.zalrelia.browser.browser.data.BrowserBrowsingDataManager
import com.zalrelia.browser.browser.data.BrowserHistoryManager

import java.net.URI
import java.util.Locale

/**
 * Keeps the application context rather than the given one, so a manager held past an Activity's
 * lifetime does not keep that Activity alive.
 */
class PBXSiteDataManager(context: Context) {

    private val applicationContext: Context = context.applicationContext

    /**
     * Supplies both the history scanned during discovery and clearing, and the per-site history
     * deletion in clearPBXHistoryIfRequested.
     */
    private val historyManager = BrowserHistoryManager(
        applicationContext
    )

    /**
     * One measured host; totalBytes is webStorageBytes plus cookieBytes, clamped to Long.MAX_VALUE
     * by safeAdd if the sum overflows.
     */
    data class PBXSiteInfo(

        val host: String,

        val webStorageBytes: Long,

        val cookieBytes: Long,

        val totalBytes: Long
    )

    /**
     * One cookie name seen at one URL; id is "url::name" and is the key fetchCookieRecords uses to
     * drop duplicates.
     */
    private data class PBXCookieRecord(

        val id: String,

        val url: String,

        val name: String
    )

    /**
     * Reports through onResult, possibly from a WebStorage callback rather than before this method
     * returns, because measurement waits on the asynchronous getOrigins and getUsageForOrigin
     * calls.
     */
    fun discoverSites(
        webView: WebView,
        onResult: (List<PBXSiteInfo>) -> Unit
    ) {

        Log.d(
            TAG,
            "===================================================="
        )

        Log.d(
            TAG,
            "START PBX SITE DISCOVERY"
        )

        // A linked set drops hosts seen from more than one source while keeping first-seen order
        // (current page, then history, then storage).
        val hosts =
            linkedSetOf<String>()

        // A URL whose host cannot be parsed or is not accepted by isPBXHost yields null from
        // extractPBXHost and is skipped.
        webView.url?.let { current ->

            extractPBXHost(current)
                ?.let { host ->

                    hosts.add(host)

                    Log.d(
                        TAG,
                        "[PBX DISCOVERY] " +
                                "current=$host"
                    )
                }
        }

        historyManager
            .getPBXHistory()

            .forEach { item ->

                extractPBXHost(item.url)
                    ?.let { host ->

                        hosts.add(host)

                        Log.d(
                            TAG,
                            "[PBX DISCOVERY] " +
                                    "history=$host"
                        )
                    }
            }

        // Measurement starts only inside this callback, so hosts found in storage are included;
        // the current-page and history hosts were already added synchronously above.
        WebStorage
            .getInstance()
            .getOrigins { origins ->

                origins.keys

                    .mapNotNull {

                        it?.toString()
                            ?.trim()
                    }

                    .forEach { origin ->

                        extractPBXHost(origin)
                            ?.let { host ->

                                hosts.add(host)

                                Log.d(
                                    TAG,
                                    "[PBX DISCOVERY] " +
                                            "storage=$host"
                                )
                            }
                    }

                Log.d(
                    TAG,
                    "DISCOVERED PBX HOSTS = " +
                            hosts
                )

                // Passes the same set that was filled above; measureSites reads it only to count
                // and iterate.
                measureSites(
                    webView = webView,
                    hosts = hosts,
                    onResult = onResult
                )
            }
    }

    private fun measureSites(
        webView: WebView,
        hosts: Set<String>,
        onResult: (List<PBXSiteInfo>) -> Unit
    ) {

        // With no hosts no measuring callback would ever fire, so the result has to be delivered
        // here or the caller would wait forever.
        if (hosts.isEmpty()) {

            Log.d(
                TAG,
                "No PBX sites found"
            )

            onResult(emptyList())

            return
        }

        val results =
            mutableListOf<PBXSiteInfo>()

        // remaining counts outstanding usage callbacks; completed guards finish so onResult can
        // run only once.
        var remaining =
            hosts.size

        var completed =
            false

        // Does nothing until every host's callback has arrived. Example: with 3 hosts, remaining
        // goes 3→2→1→0 and only the third call gets past the check.
        fun finish() {

            if (
                remaining > 0 ||
                completed
            ) {
                return
            }

            completed = true

            // The list is sorted by host name so the caller sees a stable order regardless of
            // which WebStorage callback returned first.
            val unique =
                results.distinctBy { it.host }

            val sorted =
                unique.sortedBy { it.host }

            Log.d(
                TAG,
                "===================================================="
            )

            Log.d(
                TAG,
                "FINAL PBX SITE DATA"
            )

            sorted.forEach { item ->

                Log.d(
                    TAG,
                    "SITE: ${item.host} | " +
                            "WebStorage=${item.webStorageBytes} bytes | " +
                            "Cookies=${item.cookieBytes} bytes | " +
                            "Total=${item.totalBytes} bytes"
                )
            }

            Log.d(
                TAG,
                "TOTAL PBX SITES = ${sorted.size}"
            )

            Log.d(
                TAG,
                "===================================================="
            )

            onResult(sorted)
        }

        hosts.forEach { host ->

            val originUrl =
                "https://$host/"

            Log.d(
                TAG,
                "[PBX MEASURE] Inspecting host=$host"
            )

            // Each host is measured at its https root origin only, so storage kept under an http
            // origin of the same host is not counted. A null usage is treated as 0 bytes.
            WebStorage
                .getInstance()
                .getUsageForOrigin(
                    originUrl
                ) { usage ->

                    val webStorage =
                        usage ?: 0L

                    // Cookie size is the UTF-8 length of the Cookie header string the
                    // CookieManager returns for the origin, names and values included. Any
                    // exception counts as 0 so one bad host cannot stop the others from reporting.
                    val cookieBytes =
                        try {

                            val cookieValue =
                                CookieManager
                                    .getInstance()
                                    .getCookie(
                                        originUrl
                                    )

                            // Example: a header "sid=abc" is 7 bytes; no cookie (null) gives 0.
                            cookieValue
                                ?.toByteArray(
                                    Charsets.UTF_8
                                )
                                ?.size
                                ?.toLong()
                                ?: 0L

                        } catch (error: Exception) {

                            Log.e(
                                TAG,
                                "[PBX MEASURE] Cookie inspection failed: host=$host",
                                error
                            )

                            0L
                        }

                    // Overflow is clamped rather than thrown, because an exception inside this
                    // callback would skip the decrement below and leave finish waiting.
                    val total =
                        safeAdd(
                            webStorage,
                            cookieBytes
                        )

                    Log.d(
                        TAG,
                        "[PBX MEASURE] host=$host " +
                                "webStorage=$webStorage " +
                                "cookies=$cookieBytes " +
                                "total=$total"
                    )

                    // The result must be added before remaining is decremented, so the final
                    // finish call sees every entry.
                    results.add(
                        PBXSiteInfo(
                            host = host,
                            webStorageBytes = webStorage,
                            cookieBytes = cookieBytes,
                            totalBytes = total
                        )
                    )

                    remaining--

                    finish()
                }
        }
    }

    /**
     * Math.addExact throws ArithmeticException on overflow, which is caught and turned into the
     * largest Long. Example: Long.MAX_VALUE and 1 give Long.MAX_VALUE instead of wrapping to a
     * negative number.
     */
    private fun safeAdd(
        first: Long,
        second: Long
    ): Long {

        return try {

            Math.addExact(first, second)

        } catch (_: ArithmeticException) {

            Long.MAX_VALUE
        }
    }

    private fun measureCookieBytes(
        url: String
    ): Long {

        return try {

            val cookie =
                CookieManager
                    .getInstance()
                    .getCookie(url)

            if (
                cookie.isNullOrBlank()
            ) {

                Log.d(
                    TAG,
                    "[PBX COOKIE READ] $url -> 0"
                )

                0L

            } else {

                val size =

                    cookie.toByteArray(
                        Charsets.UTF_8
                    ).size.toLong()

                Log.d(
                    TAG,
                    "[PBX COOKIE READ] $url -> $size bytes"
                )

                size
            }

        } catch (error: Throwable) {

            Log.e(
                TAG,
                "Unable to inspect PBX cookies: $url",
                error
            )

            0L
        }
    }

    /**
     * onComplete is always called once. It is called synchronously unless site data clearing is
     * requested, in which case it runs after the asynchronous cookie deletion and verification.
     */
    fun clear(
        webView: WebView,
        selectedSites: Set<String>,
        clearHistory: Boolean,
        clearCookiesAndSiteData: Boolean,
        clearCache: Boolean,
        onComplete: () -> Unit
    ) {

        // Entries are normalized and filtered so bare hosts and full URLs can both be passed in;
        // anything unparseable or rejected by isPBXHost is dropped.
        val selected =
            selectedSites
                .mapNotNull {
                    normalizePBXHost(it)
                }

                .filter { host ->

                    isPBXHost(host)
                }

                .toSet()

        Log.d(
            TAG,
            "===================================================="
        )

        Log.d(
            TAG,
            "START PBX CLEAR"
        )

        Log.d(
            TAG,
            "selectedSites=$selected"
        )

        Log.d(
            TAG,
            "history=$clearHistory"
        )

        Log.d(
            TAG,
            "siteData=$clearCookiesAndSiteData"
        )

        Log.d(
            TAG,
            "cache=$clearCache"
        )

        // An empty selection skips all three actions, including a requested cache clear.
        if (selected.isEmpty()) {

            Log.d(
                TAG,
                "No valid PBX sites selected"
            )

            onComplete()

            return
        }

        // History and cache are handled inside the completion callback here, so they run only
        // after the cookie and storage deletion chain has finished.
        if (clearCookiesAndSiteData) {

            clearPBXSiteData(

                webView = webView,

                selectedSites = selected

            ) {

                clearPBXHistoryIfRequested(
                    selectedSites = selected,
                    clearHistory = clearHistory
                )

                // handlePBXCacheRequest is the one that calls onComplete, so the log line after it
                // runs only after the caller has been notified.
                handlePBXCacheRequest(
                    webView = webView,
                    selectedSites = selected,
                    clearCache = clearCache,
                    onComplete = onComplete
                )

                Log.d(
                    TAG,
                    "PBX cleanup completed"
                )
            }

        } else {

            // Without site data clearing both steps run synchronously on the calling thread.
            clearPBXHistoryIfRequested(
                selectedSites = selected,
                clearHistory = clearHistory
            )

            handlePBXCacheRequest(
                webView = webView,
                selectedSites = selected,
                clearCache = clearCache,
                onComplete = onComplete
            )

            Log.d(
                TAG,
                "PBX cleanup completed"
            )
        }
    }

    /**
     * selectedSites is only logged here. WebView.clearCache(true) clears the WebView's whole
     * cache, including disk files, not just the selected sites.
     */
    private fun handlePBXCacheRequest(
        webView: WebView,
        selectedSites: Set<String>,
        clearCache: Boolean,
        onComplete: () -> Unit
    ) {

        Log.d(
            TAG,
            "===================================================="
        )

        Log.d(
            TAG,
            "PBX CACHE REQUEST"
        )

        Log.d(
            TAG,
            "selectedSites=$selectedSites"
        )

        Log.d(
            TAG,
            "clearCache=$clearCache"
        )

        // onComplete runs on both branches, so the chain in clear always finishes.
        if (!clearCache) {

            Log.d(
                TAG,
                "PBX cache cleanup not requested"
            )

            onComplete()

            return
        }

        Log.d(
            TAG,
            "V1 GLOBAL CACHE CLEAR"
        )

        Log.d(
            TAG,
            "PBX requested cache clear"
        )

        Log.d(
            TAG,
            "Calling WebView.clearCache(true)"
        )

        // A failure is logged and swallowed so onComplete below still runs.
        try {

            webView.clearCache(true)

            Log.d(
                TAG,
                "WebView.clearCache(true) completed"
            )

        } catch (error: Throwable) {

            Log.e(
                TAG,
                "WebView.clearCache(true) failed",
                error
            )
        }

        Log.d(
            TAG,
            "V1 GLOBAL CACHE CLEAR FINISHED"
        )

        Log.d(
            TAG,
            "PBX CACHE REQUEST FINISHED"
        )

        Log.d(
            TAG,
            "===================================================="
        )

        onComplete()
    }

    /**
     * Runs synchronously and delegates per-site deletion to BrowserHistoryManager.clearPBXHistory
     * with the already normalized host set.
     */
    private fun clearPBXHistoryIfRequested(
        selectedSites: Set<String>,
        clearHistory: Boolean
    ) {

        if (!clearHistory) {

            Log.d(
                TAG,
                "PBX history not selected"
            )

            return
        }

        Log.d(
            TAG,
            "[PBX DELETE] history sites=$selectedSites"
        )

        historyManager.clearPBXHistory(
            selectedSites
        )
    }

    /**
     * Cookies can only be looked up by URL, so this first collects every concrete URL known for
     * the selected hosts. Those come from the current page, history entries and WebStorage
     * origins, and it reads the cookie names before deleting anything.
     */
    private fun clearPBXSiteData(
        webView: WebView,
        selectedSites: Set<String>,
        onComplete: () -> Unit
    ) {

        // A linked set keeps each URL once even when it appears in several sources.
        val urlsToDelete =
            linkedSetOf<String>()

        // The full URL, not just the host, is kept, so path-scoped cookies visible at that page
        // can be found.
        webView.url?.let { url ->

            extractPBXHost(url)
                ?.let { host ->

                    if (
                        selectedSites
                            .contains(host)
                    ) {

                        urlsToDelete.add(url)
                    }
                }
        }

        historyManager
            .getPBXHistory()

            .forEach { item ->

                extractPBXHost(item.url)
                    ?.let { host ->

                        if (
                            selectedSites
                                .contains(host)
                        ) {

                            urlsToDelete.add(
                                item.url
                            )
                        }
                    }
            }

        // The rest of the chain lives in this callback because the list of storage origins is only
        // available asynchronously.
        WebStorage
            .getInstance()
            .getOrigins { origins ->

                val storageOrigins =

                    origins.keys

                        .mapNotNull {

                            // Origins that fail to parse or belong to unselected hosts are
                            // filtered out here and are neither deleted nor used for cookie
                            // lookup.
                            it?.toString()?.trim()
                        }

                        .filter { origin ->

                            val host =
                                extractPBXHost(
                                    origin
                                )

                            host != null &&
                                    selectedSites
                                        .contains(host)
                        }

                urlsToDelete.addAll(
                    storageOrigins
                )

                Log.d(
                    TAG,
                    "[PBX FETCH] actual URL records=${urlsToDelete.size}"
                )

                // Cookie names are read before any deletion starts, so the records reflect what
                // was present at the start of clearing.
                val cookieRecords =
                    fetchCookieRecords(
                        urlsToDelete
                    )

                // Each deletion is wrapped separately so one failing origin does not stop the
                // others.
                storageOrigins.forEach {
                    origin ->

                    try {

                        Log.d(
                            TAG,
                            "[PBX DELETE RECORD] WebStorage=$origin"
                        )

                        WebStorage
                            .getInstance()
                            .deleteOrigin(
                                origin
                            )

                    } catch (error: Throwable) {

                        Log.e(
                            TAG,
                            "PBX WebStorage deletion failed: $origin",
                            error
                        )
                    }
                }

                // Verification gets the same URL set, turned into a list for indexed stepping, and
                // carries the caller's onComplete to the end of the chain.
                deleteCookieRecords(
                    records = cookieRecords
                ) {

                    verifyPBXCookies(
                        urls = urlsToDelete
                            .toList(),

                        selectedSites =
                            selectedSites,

                        onComplete =
                            onComplete
                    )
                }
            }
    }

    private fun fetchCookieRecords(
        urls: Set<String>
    ): List<PBXCookieRecord> {

        val cookieManager =
            CookieManager.getInstance()

        // Keyed by id so a name seen twice at the same URL is stored once; the same name at two
        // different URLs gives two records.
        val records =
            linkedMapOf<String, PBXCookieRecord>()

        urls.forEach { url ->

            val host =
                extractPBXHost(url)

            // Rechecks the host here as well, because this method receives raw URLs.
            if (
                host == null ||
                !isPBXHost(host)
            ) {

                return@forEach
            }

            // A failed read is treated like no cookies, so that URL is simply skipped.
            val cookieString =

                try {

                    cookieManager.getCookie(
                        url
                    )

                } catch (error: Throwable) {

                    Log.e(
                        TAG,
                        "PBX cookie fetch failed: $url",
                        error
                    )

                    null
                }

            if (
                cookieString.isNullOrBlank()
            ) {

                Log.d(
                    TAG,
                    "[PBX FETCH] $url -> 0 cookies"
                )

                return@forEach
            }

            val names =
                parseCookieNames(
                    cookieString
                )

            Log.d(
                TAG,
                "[PBX FETCH] $url -> ${names.size} cookies"
            )

            names.forEach { name ->

                val id =
                    "$url::$name"

                records[id] =
                    PBXCookieRecord(
                        id = id,

                        url = url,

                        name = name
                    )

                Log.d(
                    TAG,
                    "[PBX FETCH RECORD] id=$id"
                )
            }
        }

        // Values come back in insertion order, grouped by URL.
        return records.values.toList()
    }

    /**
     * Deletes cookies by setting expired copies through CookieManager.setCookie, then flushes and
     * calls onComplete. It calls onComplete once on every path, including an empty record list and
     * setCookie throwing.
     */
    private fun deleteCookieRecords(
        records: List<PBXCookieRecord>,
        onComplete: () -> Unit
    ) {

        // Flushes even when there is nothing to delete so earlier changes, such as the WebStorage
        // deletions just made, are persisted before the chain continues.
        if (records.isEmpty()) {

            Log.d(
                TAG,
                "[PBX DELETE] no cookie records"
            )

            try {

                CookieManager
                    .getInstance()
                    .flush()

                Log.d(
                    TAG,
                    "[PBX DELETE] flush completed - no records"
                )

            } catch (error: Throwable) {

                Log.e(
                    TAG,
                    "[PBX DELETE] flush failed",
                    error
                )
            }

            onComplete()

            return
        }

        val cookieManager =
            CookieManager.getInstance()

        // A single overwrite to try: the URL to set it on, whether to add Secure, the Domain
        // attribute (null or blank means host-only) and the Path, which defaults to the root.
        data class DeleteAttempt(

            val record: PBXCookieRecord,

            val url: String,

            val secure: Boolean,

            val domain: String?,

            val path: String = "/"
        )

        val attempts =
            mutableListOf<DeleteAttempt>()

        // The original cookie attributes are unknown, so each cookie is expired
        // over http and https with host-only, explicit and empty Domain values.
        records.forEach { record ->

            val host =
                extractPBXHost(
                    record.url
                )

            // A record whose URL no longer yields an accepted host gets no attempts; if that holds
            // for every record, the empty check below ends the chain.
            if (
                host == null
            ) {

                Log.w(
                    TAG,
                    "[PBX DELETE] invalid host: id=${record.id}"
                )

                return@forEach
            }

            // The https variants go through ensureHttps because the CookieManager rejects or
            // ignores a Secure cookie set on an http URL.
            attempts += DeleteAttempt(
                record = record,

                url = record.url,

                secure = false,

                domain = null
            )

            attempts += DeleteAttempt(
                record = record,

                url = ensureHttps(
                    record.url
                ),

                secure = true,

                domain = null
            )

            attempts += DeleteAttempt(
                record = record,

                url = record.url,

                secure = false,

                domain = host
            )

            attempts += DeleteAttempt(
                record = record,

                url = ensureHttps(
                    record.url
                ),

                secure = true,

                domain = host
            )

            attempts += DeleteAttempt(
                record = record,

                url = record.url,

                secure = false,

                domain = ""
            )

            attempts += DeleteAttempt(
                record = record,

                url = ensureHttps(
                    record.url
                ),

                secure = true,

                domain = ""
            )

            attempts += DeleteAttempt(
                record = record,

                url = record.url,

                secure = false,

                domain = ""
            )

            attempts += DeleteAttempt(
                record = record,

                url = ensureHttps(
                    record.url
                ),

                secure = true,

                domain = ""
            )
        }

        // Cookies set on a leading part of the page's path are expired there too, not only at
        // the root.
        attempts += attempts.flatMap { attempt ->
            BrowserBrowsingDataManager.cookiePaths(attempt.url).drop(1).map { attempt.copy(path = it) }
        }

        // Calling onComplete here is needed because with no attempts no setCookie callback would
        // ever call finishOne.
        if (
            attempts.isEmpty()
        ) {

            Log.d(
                TAG,
                "[PBX DELETE] no valid deletion attempts"
            )

            onComplete()

            return
        }

        // remaining counts attempts whose callback or exception has not yet been seen; finished
        // guards the flush and onComplete so they happen once.
        var remaining =
            attempts.size

        var finished =
            false

        // Called once per attempt, either from the setCookie callback or from the catch block.
        // Example: with 16 attempts the 16th call brings remaining to 0 and triggers the flush.
        fun finishOne() {

            remaining--

            Log.d(
                TAG,
                "[PBX DELETE PROGRESS] remaining=$remaining"
            )

            if (
                remaining > 0 ||
                finished
            ) {

                return
            }

            finished = true

            try {

                cookieManager.flush()

                Log.d(
                    TAG,
                    "[PBX DELETE] CookieManager.flush() completed"
                )

            } catch (error: Throwable) {

                Log.e(
                    TAG,
                    "[PBX DELETE] CookieManager.flush() failed",
                    error
                )
            }

            // onComplete is posted to the main looper after 100 ms rather than called directly, so
            // verification and the caller's steps run on the main thread after the flush has been
            // issued.
            Handler(
                Looper.getMainLooper()
            ).postDelayed({

                Log.d(
                    TAG,
                    "[PBX DELETE] all deletion attempts completed"
                )

                onComplete()

            }, 100)
        }

        // All attempts are issued at once without waiting for earlier callbacks; completion is
        // tracked only by the counter.
        attempts.forEach { attempt ->

            val expiredCookie =

                buildExpiredCookie(
                    name =
                        attempt.record.name,

                    secure =
                        attempt.secure,

                    domain =
                        attempt.domain,

                    path =
                        attempt.path
                )

            Log.d(
                TAG,
                "[PBX DELETE ATTEMPT] " +
                        "id=${attempt.record.id} " +
                        "domain=${attempt.domain ?: "<host-only>"} " +
                        "secure=${attempt.secure} " +
                        "url=${attempt.url}"
            )

            Log.d(
                TAG,
                "[PBX DELETE COOKIE] $expiredCookie"
            )

            // If setCookie throws, its callback will not fire, so the catch must call finishOne
            // itself or remaining would never reach 0.
            try {

                cookieManager.setCookie(

                    attempt.url,

                    expiredCookie

                ) { success ->

                    Log.d(
                        TAG,
                        "[PBX DELETE CALLBACK] " +
                                "id=${attempt.record.id} " +
                                "domain=${attempt.domain ?: "<host-only>"} " +
                                "secure=${attempt.secure} " +
                                "success=$success"
                    )

                    finishOne()
                }

            } catch (error: Throwable) {

                Log.e(
                    TAG,
                    "[PBX DELETE ERROR] " +
                            "id=${attempt.record.id} " +
                            "domain=${attempt.domain ?: "<host-only>"} " +
                            "secure=${attempt.secure}",
                    error
                )

                finishOne()
            }
        }
    }

    /**
     * Builds a Set-Cookie value that expires the cookie at once by using both Max-Age=0 and an
     * Expires date in the past. Example: name "sid", secure true, domain "example.com", path "/"
     * gives "sid=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; Domain=example.com;
     * Secure".
     */
    private fun buildExpiredCookie(
        name: String,
        secure: Boolean,
        domain: String?,
        path: String
    ): String {

        return buildString {

            append(name)

            append(
                "=; Max-Age=0; Expires=Thu, " +
                        "01 Jan 1970 00:00:00 GMT; Path=$path"
            )

            // Null and blank domains both omit the attribute and produce a host-only cookie.
            if (
                !domain.isNullOrBlank()
            ) {

                append(
                    "; Domain="
                )

                append(
                    domain
                )
            }

            if (secure) {

                append(
                    "; Secure"
                )
            }
        }
    }

    private fun ensureHttps(
        url: String
    ): String {

        if (
            url.startsWith(
                prefix =
                    "https://",

                ignoreCase =
                    true
            )
        ) {

            return url
        }

        return "https://" +
                url.substringAfter(
                    delimiter =
                        "://",

                    missingDelimiterValue =
                        url
                )
    }

    /**
     * Rereads the cookies at each URL and only logs any names that remain; it deletes nothing. It
     * steps through the list one URL at a time and calls onComplete once the index passes the end.
     */
    private fun verifyPBXCookies(
        urls: List<String>,
        selectedSites: Set<String>,
        onComplete: () -> Unit
    ) {

        // A flush failure is ignored so verification and onComplete still run.
        try {

            CookieManager
                .getInstance()
                .flush()

        } catch (_: Throwable) {

        }

        // Shared by the nested verifyNext calls; it advances before any work, so each URL is
        // visited once.
        var index =
            0

        fun verifyNext() {

            if (
                index >=
                urls.size
            ) {

                Log.d(
                    TAG,
                    "PBX cookie verification completed"
                )

                onComplete()

                return
            }

            val url =
                urls[index]

            index++

            val host =
                extractPBXHost(url)

            // URLs for unselected or unparseable hosts are skipped at once, without a delay.
            if (
                host == null ||
                !selectedSites
                    .contains(host)
            ) {

                verifyNext()

                return
            }

            val cookieString =

                try {

                    CookieManager
                        .getInstance()
                        .getCookie(url)

                } catch (_: Throwable) {

                    null
                }

            val names =

                if (
                    cookieString
                        .isNullOrBlank()
                ) {

                    emptyList()

                } else {

                    parseCookieNames(
                        cookieString
                    )
                }

            Log.d(
                TAG,
                "[PBX VERIFY] $url -> " +
                        "${names.size} cookies"
            )

            if (names.isNotEmpty()) {

                Log.d(
                    TAG,
                    "[PBX REMAINING] $url -> " +
                            names.joinToString(", ")
                )
            }

            // Each checked URL schedules the next one 50 ms later on the main looper. With 3 URLs,
            // onComplete runs on the fourth verifyNext call, when index equals 3.
            Handler(
                Looper.getMainLooper()
            ).postDelayed(
                {

                    verifyNext()
                },
                50
            )
        }

        // Starts the chain synchronously with the first URL.
        verifyNext()
    }

    /**
     * Extracts cookie names from a Cookie header of "name=value" pairs separated by semicolons.
     * Example: "a=1; b=2; a=3; =x; flag" gives ["a", "b"]; "=x" has no name and "flag" has no "=",
     * so both are dropped, and the repeated "a" appears once.
     */
    private fun parseCookieNames(
        header: String
    ): List<String> {

        return header
            .split(";")

            .map {

                it.trim()
            }

            .mapNotNull { part ->

                val index =
                    part.indexOf("=")

                // An index of 0 means an empty name and -1 means no "=", and both are rejected.
                if (
                    index <= 0
                ) {

                    null

                } else {

                    part.substring(
                        startIndex = 0,
                        endIndex = index
                    ).trim()

                }
            }

            .filter {

                it.isNotBlank()
            }

            .distinct()
    }

    /**
     * Accepts either a bare host or a full URL and returns the lowercase host only if isPBXHost
     * accepts it; blank input gives null.
     */
    private fun normalizePBXHost(
        value: String
    ): String? {

        val normalized =
            value
                .trim()
                .lowercase(
                    Locale.US
                )
                .trimEnd(*charArrayOf())

        if (
            normalized.isBlank()
        ) {

            return null
        }

        // Input without "://" is taken as a host, since URI parsing of such a string gives no
        // host.
        if (
            !normalized.contains(
                "://"
            )
        ) {

            return if (
                isPBXHost(
                    normalized
                )
            ) {

                normalized

            } else {

                null
            }
        }

        return extractPBXHost(
            normalized
        )
    }

    /**
     * Returns the lowercase host of a URL or origin string, or null when parsing throws, the
     * string has no host (for example "example.com" with no scheme), or isPBXHost rejects it.
     */
    private fun extractPBXHost(
        value: String
    ): String? {

        return try {

            URI(
                value.trim()
            ).host

                ?.lowercase(
                    Locale.US
                )

                ?.trimEnd(*charArrayOf())

                ?.takeIf {

                    isPBXHost(it)
                }

        } catch (_: Throwable) {

            null
        }
    }

    /**
     * Public, so callers can check hosts the same way this class does. Input is trimmed and
     * lowercased, then compared with PBX_ROOT_DOMAIN for either an exact match or a suffix match.
     */
    fun isPBXHost(
        host: String
    ): Boolean {

        val normalized =
            host
                .trim()
                .lowercase(
                    Locale.US
                )
                .trimEnd(*charArrayOf())

        return normalized ==
                PBX_ROOT_DOMAIN ||

                normalized.endsWith(
                    "$PBX_ROOT_DOMAIN"
                )
    }

    companion object {

        /**
         * Tag used for every Log call in this class.
         */
        private const val TAG =
            "PBXSiteDataManager"

        private const val PBX_ROOT_DOMAIN =
            ""
    }
}
