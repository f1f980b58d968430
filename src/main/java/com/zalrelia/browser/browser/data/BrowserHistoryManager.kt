/*
 * Keeps the visit history as one JSON array string under a single SharedPreferences key, newest
 * entry first and capped at MAX_HISTORY_ITEMS. Every read parses the whole array in getAll, and
 * every write serializes the whole list again in save, so add, delete and the clear methods each
 * do a full read-modify-write. @Synchronized orders calls on one instance only, not across
 * separate managers that share the preferences file. Entries are split into PBX and non-PBX groups
 * by the host of their URL, through extractHost and isPBXHost.
 */
package com.zalrelia.browser.browser.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zalrelia.browser.browser.pages.internal.history.BrowserHistoryItem
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BrowserHistoryManager(
    private val context: Context
) {

    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The URL is trimmed once, and that trimmed form is both the one checked and the one stored.
     */
    @Synchronized
    fun add(title: String, url: String) {

        val cleanUrl = url.trim()

        if (cleanUrl.isBlank())
            return

        if (cleanUrl.startsWith("", ignoreCase = true))
            return

        val currentHistory = getAll().toMutableList()

        // Only the newest entry is compared, so reloading one URL twice in a row records one
        // visit, but returning to it after another page records it again.
        val lastItem = currentHistory.firstOrNull()

        if (lastItem?.url == cleanUrl)
            return

        // A blank title falls back to the URL, and the time is local wall-clock text in
        // TIME_FORMAT, kept to whole seconds.
        val newItem = BrowserHistoryItem(
            title = title.trim().ifBlank {
                cleanUrl
            },
            url = cleanUrl,
            time = SimpleDateFormat(
                TIME_FORMAT,
                Locale.getDefault()
            ).format(Date()),
            enabled = true
        )

        // Index 0 keeps the list newest first, which both the duplicate check above and the cap
        // below rely on.
        currentHistory.add(0, newItem)

        // Keeps the newest entries: with 500 already stored, one add drops the oldest.
        save(currentHistory.take(MAX_HISTORY_ITEMS))

        Log.d(
            TAG,
            "History added: type=${classify(cleanUrl)} url=$cleanUrl"
        )
    }

    /**
     * A missing key gives an empty list, and a value that is not a JSON array is logged and read
     * as empty too, so the next add overwrites it.
     */
    @Synchronized
    fun getAll(): List<BrowserHistoryItem> {

        val value = preferences.getString(KEY_HISTORY, null)
            ?: return emptyList()

        return try {

            val array = JSONArray(value)

            buildList {

                for (index in 0 until array.length()) {

                    val item = array.optJSONObject(index)

                        ?: continue

                    val title = item.optString(KEY_TITLE, "")

                    val url = item.optString(KEY_URL, "")

                    val time = item.optString(KEY_TIME, "")

                    // Entries stored without an enabled flag read back as enabled.
                    val enabled = item.optBoolean(KEY_ENABLED, true)

                    // Blank-URL entries are dropped on read, so any later save removes them from
                    // storage.
                    if (url.isBlank())
                        continue

                    add(
                        BrowserHistoryItem(
                            title = title.ifBlank {
                                url
                            },
                            url = url,
                            time = time,
                            enabled = enabled
                        )
                    )
                }
            }

        } catch (throwable: Throwable) {

            Log.e(
                TAG,
                "Unable to read history",
                throwable
            )

            emptyList()
        }
    }

    /**
     * A URL with no extractable host counts as non-PBX.
     */
    @Synchronized
    fun getPBXHistory(): List<BrowserHistoryItem> {
        val allHistory = getAll()
        val pbxHistory = allHistory.filter { isPBXUrl(it.url) }
        Log.d(TAG, "PBX history inspection: all=${allHistory.size}${pbxHistory.size}")
        return pbxHistory
    }

    @Synchronized
    fun getNonPBXHistory(): List<BrowserHistoryItem> {
        val allHistory = getAll()
        val nonPbxHistory = allHistory.filter { !isPBXUrl(it.url) }
        Log.d(TAG, "NON-PBX history inspection: all=${allHistory.size}${nonPbxHistory.size}")
        return nonPbxHistory
    }

    @Synchronized
    fun count(): Int {
        return getAll().size
    }

    @Synchronized
    fun countPBX(): Int {
        return getPBXHistory().size
    }

    @Synchronized
    fun countNonPBX(): Int {
        return getNonPBXHistory().size
    }

    /**
     * Matches on title, URL and time but not on enabled, removes only the first match, and writes
     * nothing when no record matches.
     */
    @Synchronized
    fun delete(item: BrowserHistoryItem) {
        val currentHistory = getAll().toMutableList()
        val index = currentHistory.indexOfFirst { historyItem ->
            historyItem.title == item.title && historyItem.url == item.url && historyItem.time == item.time
        }
        if (index < 0) {
            Log.d(TAG, "History delete skipped: record not found")
            return
        }
        Log.d(TAG, "Deleting exact history record: url=${item.url}, time=${item.time}")
        currentHistory.removeAt(index)
        save(currentHistory)
    }

    /**
     * Removing the key makes getAll return an empty list, the same as if nothing had ever been
     * saved.
     */
    @Synchronized
    fun clear() {
        Log.w(TAG, "CLEAR ALL HISTORY requested")
        preferences.edit().remove(KEY_HISTORY).apply()
    }

    /**
     * An entry is removed only when its host equals a selected host exactly, so selecting a parent
     * host spares its subdomains. Sites must be bare hosts, because a value with a scheme is not
     * parsed and never matches an extracted host.
     */
    @Synchronized
    fun clearPBXHistory(selectedSites: Set<String>) {
        val selectedHosts = selectedSites
            .map { site -> normalizeHost(site) }
            .filter { host -> host.isNotBlank() }
            .filter { host -> isPBXHost(host) }
            .toSet()

        if (selectedHosts.isEmpty()) {
            Log.d(TAG, "PBX history clear: no valid sites")
            return
        }

        val currentHistory = getAll()
        if (currentHistory.isEmpty()) return

        val remaining = currentHistory.filterNot { item ->
            val host = extractHost(item.url)
            host != null && isPBXHost(host) && selectedHosts.contains(host)
        }

        val removed = currentHistory.size - remaining.size
        Log.d(TAG, "PBX history clear: selected=$selectedHosts removed=$removed remaining=${remaining.size}")

        if (removed > 0) {
            save(remaining)
        }
    }

    /**
     * With [since] set, only the visits made at or after that time, in epoch milliseconds, are
     * cleared.
     */
    @Synchronized
    fun clearNonPBXHistory(since: Long? = null) {

        val allHistory = getAll()

        if (allHistory.isEmpty()) {

            Log.d(
                TAG,
                "NON-PBX history clear: no records"
            )

            return
        }

        // The two filters are complementary, so kept plus cleared always equals the total, and PBX
        // entries are kept whatever since is.
        val keptHistory = allHistory.filter {

            isPBXUrl(it.url) || !visitedSince(it, since)
        }

        val clearedHistory = allHistory.filter {

            !isPBXUrl(it.url) && visitedSince(it, since)
        }

        Log.d(
            TAG,
            "NON-PBX history clear inspection: " +
            "total=${allHistory.size}" +
            "${keptHistory.size}" +
            "${clearedHistory.size}"
        )

        if (clearedHistory.isEmpty())
            return

        save(keptHistory)

        Log.d(
            TAG,
            "NON-PBX history deleted: rows=${clearedHistory.size}; " +
            "PBX rows preserved=${keptHistory.size}"
        )
    }

    /**
     * Stored times parse back at whole-second precision in the default time zone, so a visit 5.9 s
     * into a minute reads as 5.0 s, and a since at 5.5 s skips it. Unparsable times never match,
     * so those entries survive whenever since is set.
     */
    private fun visitedSince(item: BrowserHistoryItem, since: Long?): Boolean {
        if (since == null) return true
        val time = runCatching { SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(item.time) }.getOrNull()
        return time != null && time.time >= since
    }

    /**
     * Relative or unparsable URLs have no host and are never treated as PBX.
     */
    fun isPBXUrl(url: String): Boolean {
        val host = extractHost(url) ?: return false
        return isPBXHost(host)
    }

    /**
     * Suffix match on the normalized host, so subdomains that end in PBX_DOMAIN match as well.
     */
    fun isPBXHost(host: String): Boolean {
        val cleanHost = normalizeHost(host)
        return cleanHost == PBX_DOMAIN || cleanHost.endsWith(PBX_DOMAIN)
    }

    /**
     * URI throws on strings such as ones containing spaces, which gives null here, and opaque URIs
     * like about:blank have no host.
     */
    fun extractHost(url: String): String? {
        return try {
            URI(url.trim()).host?.lowercase(Locale.US)?.trimEnd(*charArrayOf())
        } catch (_: Throwable) {
            null
        }
    }

    private fun normalizeHost(host: String): String {
        return host.trim().lowercase(Locale.US).trimEnd(*charArrayOf())
    }

    private fun classify(url: String): String {
        if (isPBXUrl(url)) return ""
        return ""
    }

    /**
     * Overwrites the whole stored array; apply updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    private fun save(history: List<BrowserHistoryItem>) {

        val array = JSONArray()

        history.forEach { item ->

            array.put(
                JSONObject().apply {

                    put(KEY_TITLE, item.title)
                    put(KEY_URL, item.url)
                    put(KEY_TIME, item.time)
                    put(KEY_ENABLED, item.enabled)
                }
            )
        }

        preferences.edit()
            .putString(KEY_HISTORY, array.toString())
            .apply()
    }

    /**
     * The preferences name and keys make up the stored format, so renaming any of them leaves
     * existing history unread.
     */
    companion object {

        private const val TAG = "BrowserHistoryManager"
        private const val PREFS_NAME = "pbx_browser_history"
        private const val KEY_HISTORY = "history"
        private const val KEY_TITLE = "title"
        private const val KEY_URL = "url"
        private const val KEY_TIME = "time"
        private const val KEY_ENABLED = "enabled"
        private const val MAX_HISTORY_ITEMS = 500
        private const val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private const val PBX_DOMAIN = ""
    }
}
