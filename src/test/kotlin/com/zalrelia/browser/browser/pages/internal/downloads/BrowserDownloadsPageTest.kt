/*
 * Checks that a download started by a page reaches the system DownloadManager, is listed on the
 * downloads page and can be deleted, and how the saved file name is chosen. BrowserManager is
 * initialized in each test and shut down after it, so tabs do not carry over between tests.
 * Downloads are started by calling the tab's download listener directly, as a WebView would.
 * downloads reads the DownloadManager shadow again on each access.
 */
package com.zalrelia.browser.browser.pages.internal.downloads

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.pages.BrowserPageContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserDownloadsPageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val downloads get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @After
    fun tearDown() = BrowserManager.shutdown()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pageDownloadGoesToDownloadManagerIsListedAndCanBeRemoved() {
        BrowserManager.initialize(app)
        val tab = BrowserManager.getActiveTab()!!

        // The page starts a download: the WebView hands it to the tab's download listener.
        tab.session.runtime.downloadListener.onDownloadStart(
            "https://files.example/get?id=7", "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 2048L
        )
        // One onDownloadStart call queues exactly one DownloadManager request.
        assertEquals(1, downloads.requestCount)

        // The page is hosted in a plain ComponentActivity with a page context for the active tab,
        // so no browser chrome is involved.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { BrowserDownloadsPage(BrowserPageContext(tab)) }
        rule.waitUntil(5_000) { shown("report.pdf") }

        rule.onNodeWithContentDescription("Delete download").performClick()
        rule.waitUntil(5_000) { !shown("report.pdf") }
        // Deleting from the page also removes the DownloadManager request, taking the count from 1
        // to 0.
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun downloadNameComesFromContentDispositionElseTheUrlPath() {
        BrowserManager.initialize(app)
        val listener = BrowserManager.getActiveTab()!!.session.runtime.downloadListener
        // With an empty Content-Disposition the name is the last segment of the URL path.
        listener.onDownloadStart("https://files.example/a/archive.zip", "", "", "", 1L)
        // The percent-encoded UTF-8 filename* value is decoded to "résumé.pdf".
        listener.onDownloadStart("https://files.example/get", "", "attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.pdf", "", 1L)
        // The "../" parts of the quoted filename are dropped, leaving only "evil.sh".
        listener.onDownloadStart("https://files.example/get", "", "attachment; filename=\"../../evil.sh\"", "", 1L)
        assertEquals(
            setOf("archive.zip", "résumé.pdf", "evil.sh"),
            BrowserDownloadRepository(app).getDownloads().map { it.fileName }.toSet()
        )
    }
}
