/*
 * Reports three figures for browser data outside PBX sites: the non-PBX history count, the byte
 * size of the app cache directory, and WebView site storage summed over non-PBX origins. The
 * history count and cache size are computed on the calling thread. Site storage comes from
 * WebStorage.getOrigins and then one getUsageForOrigin request per counted origin, each answering
 * through a callback. Local counters shared by those callbacks track the replies, and onResult
 * receives the totals once every counted origin has answered.
 */
package com.zalrelia.browser.browser.data

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebStorage
import java.io.File
import java.util.Locale

class BrowserStorageInfoManager(
    private val context: Context
) {

    /**
     * siteStorageBytes covers only non-PBX origins, while applicationCacheBytes is the whole cache
     * directory, PBX data included.
     */
    data class BrowserStorageInfo(
        val historyCount: Int,
        val siteStorageBytes: Long,
        val applicationCacheBytes: Long
    )

    /**
     * Delivers its result only through onResult; if any usage request neither answers nor throws,
     * onResult is never called.
     */
    fun getInfo(
        onResult: (BrowserStorageInfo) -> Unit
    ) {

        Log.d(
            TAG,
            "===================================================="
        )

        Log.d(
            TAG,
            "START NON-PBX STORAGE INSPECTION"
        )

        Log.d(
            TAG,
            "PBX site storage will be excluded"
        )

        /**
         * A failure while reading history falls back to 0, so the storage figures are still
         * reported.
         */
        val historyCount = try {

            BrowserHistoryManager(
                context.applicationContext
            ).countNonPBX()

        } catch (throwable: Throwable) {

            Log.e(
                TAG,
                "Unable to inspect NON-PBX history",
                throwable
            )

            0
        }

        Log.d(
            TAG,
            "NON-PBX history count = $historyCount"
        )

        /*
         * Application cache is global for the whole browser
         * and cannot be split between PBX and NON-PBX sites,
         * so the whole cache size is reported.
         */

        val applicationCacheBytes =
            calculateDirectorySize(
                context.cacheDir
            )

        Log.d(
            TAG,
            "Application cache bytes = $applicationCacheBytes"
        )

        Log.w(
            TAG,
            "Application cache is global; " +
            "PBX and NON-PBX cache cannot be safely separated"
        )

        /*
         * Site storage is summed over the NON-PBX WebStorage origins.
         */

        WebStorage.getInstance()
            .getOrigins { origins ->

                val allOrigins = origins.keys
                    .mapNotNull {

                        // Null keys are dropped, blanks are filtered out and duplicates removed,
                        // so each origin is queried once and the counter target matches the number
                        // of requests sent.
                        it?.toString()?.trim()

                    }
                    .filter {

                        it.isNotBlank()

                    }
                    .distinct()

                Log.d(
                    TAG,
                    "WebStorage total origins = " +
                    allOrigins.size
                )

                val excludedPbxOrigins =
                    mutableListOf<String>()

                val countedNonPbxOrigins =
                    mutableListOf<String>()

                // Origins whose host cannot be parsed land in neither list, so they are neither
                // counted nor logged as excluded; a bare string like abc, for instance, has no
                // host.
                allOrigins.forEach { origin ->

                    val host =
                        extractHost(origin)

                    if (

                        host != null &&

                        isPBXHost(host)
                    ) {

                        excludedPbxOrigins += origin

                    } else
                    if (host != null) {

                        countedNonPbxOrigins += origin
                    }
                }

                Log.d(
                    TAG,
                    "PBX origins excluded = " +
                    excludedPbxOrigins.size
                )

                excludedPbxOrigins.forEach {

                    Log.d(
                        TAG,
                        "[PBX EXCLUDED] $it"
                    )
                }

                Log.d(
                    TAG,
                    "NON-PBX origins included = " +
                    countedNonPbxOrigins.size
                )

                countedNonPbxOrigins.forEach {

                    Log.d(
                        TAG,
                        "$it"
                    )
                }

                // With nothing to query, no usage callback would ever call finishIfComplete, so
                // the zero-byte result is sent here directly.
                if (countedNonPbxOrigins.isEmpty()) {

                    Log.d(
                        TAG,
                        "NON-PBX WebStorage = 0 bytes"
                    )

                    Log.d(
                        TAG,
                        "FINAL NON-PBX STORAGE: " +
                        "history=$historyCount, " +
                        "siteStorage=0 bytes, " +
                        "applicationCache=$applicationCacheBytes bytes"
                    )

                    onResult(
                        BrowserStorageInfo(
                            historyCount = historyCount,
                            siteStorageBytes = 0L,
                            applicationCacheBytes =
                                applicationCacheBytes
                        )
                    )

                    return@getOrigins
                }

                // The usage callbacks capture these locals and update them on each reply; because
                // the total is a plain sum, the order in which replies arrive does not matter.
                var totalSiteStorageBytes = 0L

                var processedOrigins = 0

                var isFinished = false

                // Returns early until every counted origin has been processed, and isFinished
                // turns any later call into a no-op. With three origins, the first two replies
                // return early and the third sends the result.
                fun finishIfComplete() {

                    if (

                        processedOrigins <
                        countedNonPbxOrigins.size
                    ) {

                        return
                    }

                    if (isFinished) {

                        return
                    }

                    isFinished = true

                    Log.d(
                        TAG,
                        "===================================================="
                    )

                    Log.d(
                        TAG,
                        "FINAL NON-PBX STORAGE"
                    )

                    Log.d(
                        TAG,
                        "history = $historyCount"
                    )

                    Log.d(
                        TAG,
                        "siteStorage = " +
                        "$totalSiteStorageBytes bytes"
                    )

                    Log.d(
                        TAG,
                        "applicationCache = " +
                        "$applicationCacheBytes bytes"
                    )

                    Log.d(
                        TAG,
                        "===================================================="
                    )

                    onResult(
                        BrowserStorageInfo(
                            historyCount = historyCount,
                            siteStorageBytes =
                                totalSiteStorageBytes,
                            applicationCacheBytes =
                                applicationCacheBytes
                        )
                    )
                }

                countedNonPbxOrigins.forEach { origin ->

                    try {

                        WebStorage.getInstance()
                            .getUsageForOrigin(
                                origin,
                            ) { usage ->

                                val safeUsage =
                                    usage ?: 0L

                                // A null usage adds 0 but still advances processedOrigins, so one
                                // origin that reports no figure does not hold back the result.
                                totalSiteStorageBytes +=
                                    safeUsage

                                processedOrigins++

                                Log.d(
                                    TAG,
                                    "$origin = " +
                                    "$safeUsage bytes"
                                )

                                Log.d(
                                    TAG,
                                    "[NON-PBX STORAGE PROGRESS] " +
                                    "$processedOrigins / " +
                                    "${countedNonPbxOrigins.size}"
                                )

                                finishIfComplete()
                            }

                    } catch (
                        throwable: Throwable
                    ) {

                        Log.e(
                            TAG,
                            "Unable to inspect origin: " +
                            origin,
                            throwable
                        )

                        // A request that throws still counts as processed; otherwise
                        // processedOrigins could never reach the list size and onResult would
                        // never fire.
                        processedOrigins++

                        finishIfComplete()
                    }
                }
            }
    }

    /**
     * Uri.parse does not validate its input, so unlike the URI-based version in
     * BrowserHistoryManager it rarely fails here; a string without an authority gives a null host.
     */
    private fun extractHost(
        value: String
    ): String? {

        return try {

            Uri.parse(value)
                .host
                ?.lowercase(Locale.US)
                ?.trimEnd(*charArrayOf())

        } catch (_: Throwable) {

            null
        }
    }

    /**
     * Applies the same equality-or-suffix rule as BrowserHistoryManager.isPBXHost, but against
     * this class's own PBX_ROOT_DOMAIN, so history and storage split origins alike only while the
     * two constants agree.
     */
    private fun isPBXHost(
        host: String
    ): Boolean {

        val cleanHost =
            host
                .trim()
                .lowercase(Locale.US)
                .trimEnd(*charArrayOf())

        return cleanHost == PBX_ROOT_DOMAIN ||
               cleanHost.endsWith(PBX_ROOT_DOMAIN)
    }

    /**
     * Sums file lengths recursively: a folder holding files of 100 and 200 bytes plus a subfolder
     * with one 50-byte file gives 350. A missing path gives 0, and a directory whose listFiles
     * returns null adds nothing.
     */
    private fun calculateDirectorySize(
        file: File
    ): Long {

        if (!file.exists())
            return 0L

        if (file.isFile)
            return file.length()

        val children =
            file.listFiles()

        var total = 0L

        children?.forEach { child ->

            total +=

                if (child.isDirectory)

                    calculateDirectorySize(
                        child
                    )

                else

                    child.length()
        }

        return total
    }

    companion object {

        private const val TAG =
            "BrowserStorageInfoManager"

        private const val PBX_ROOT_DOMAIN =
            ""
    }
}
