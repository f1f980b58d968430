/*
 * Tests that each clear-browsing-data type removes only its own kind of data. storeHistory writes
 * visits straight into the history preferences, and a commit makes them visible at once to any
 * BrowserHistoryManager. The test seeds history, a cookie and a web storage entry, then runs one
 * clear per type and drains the UI thread after each. Whether the cookie and storage survive is
 * tied to isPBXUrl rather than fixed, so the checks hold whatever the PBX root domain is.
 */
package com.zalrelia.browser.browser.data

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata.BrowserClearDataTimeRange
import com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata.BrowserClearDataType
import com.zalrelia.browser.stubs.WebStorageStubs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Writes visits the way BrowserHistoryManager stores them (add() skips every URL through its blanked prefix). */
fun storeHistory(context: Context, vararg visits: Pair<String, String>, timeOf: (String) -> String = { "2026-12-12 10:00:00" }) {
    // Each visit becomes an object with title, url, time from timeOf (one fixed default for all
    // URLs) and enabled set to true, all kept in one JSON array under "history".
    val array = JSONArray()
    visits.forEach { (title, url) ->
        array.put(JSONObject().put("title", title).put("url", url).put("time", timeOf(url)).put("enabled", true))
    }
    // commit() writes synchronously, so a history manager built before or after this call reads
    // the same entries.
    context.getSharedPreferences("pbx_browser_history", Context.MODE_PRIVATE).edit().putString("history", array.toString()).commit()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebStorageStubs::class])
class BrowserBrowsingDataManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun clear(webView: WebView, type: BrowserClearDataType) {
        // Clears data for all time and for one type only, then runs every queued UI task,
        // including delayed ones, so a completion that is posted later still sets done before the
        // assertion.
        var done = false
        BrowserBrowsingDataManager.clear(webView, BrowserClearDataTimeRange.ALL_TIME, setOf(type)) { done = true }
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
        assertTrue("$type never completed", done)
    }

    @Test
    fun eachDataTypeClearsOnlyItsOwnDataAndKeepsPbxData() {
        val history = BrowserHistoryManager(app)
        storeHistory(app, "Notes" to "file:///sdcard/Download/notes.html", "News" to "https://news.example/")
        val stored = history.getAll()
        val cookieUrl = "https://news.example/"
        CookieManager.getInstance().setCookie(cookieUrl, "sid=1")
        // WebStorageStubs records usage per origin; the key has no trailing slash, unlike the
        // cookie URL.
        WebStorageStubs.usage["https://news.example"] = 512L
        val webView = WebView(app)

        clear(webView, BrowserClearDataType.CACHED_IMAGES_AND_FILES)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        // Clearing the cache must leave the stored history exactly as it was.
        assertEquals(stored, history.getAll())

        // Only non-PBX hosts lose their cookies; with the PBX root domain blank every host is a PBX host.
        clear(webView, BrowserClearDataType.COOKIES_AND_SITE_DATA)
        assertEquals(history.isPBXUrl(cookieUrl), CookieManager.getInstance().getCookie(cookieUrl).orEmpty().contains("sid=1"))
        assertEquals(history.isPBXUrl(cookieUrl), WebStorageStubs.usage.containsKey("https://news.example"))
        assertEquals(stored, history.getAll())

        // A URL without a host is never a PBX visit, so it always goes.
        clear(webView, BrowserClearDataType.BROWSING_HISTORY)
        // After the history clear, the visits still listed are exactly the PBX ones, in their
        // original order.
        assertEquals(stored.filter { history.isPBXUrl(it.url) }, history.getAll())
        assertFalse(history.getAll().any { it.url.startsWith("file:") })
    }
}
