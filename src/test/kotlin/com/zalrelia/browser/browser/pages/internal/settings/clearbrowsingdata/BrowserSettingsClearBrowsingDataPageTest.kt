package com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.browser.data.BrowserHistoryManager
import com.zalrelia.browser.browser.data.storeHistory
import com.zalrelia.browser.startBrowser
import com.zalrelia.browser.stubs.WebStorageStubs
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Clearing browsing data in the running app: ⋮ → Settings → Clear Browsing Data, cleared with the boxes as they come. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebStorageStubs::class])
class BrowserSettingsClearBrowsingDataPageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun clearingWithTheBoxesAsTheyComeEmptiesHistoryAndUpdatesTheFigures() {
        // Visits without a host are outside every PBX site, so Clear Browsing Data removes them.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        storeHistory(app, "Saved" to "file:///sdcard/saved.html", "Today" to "file:///sdcard/today.html") { url ->
            if (url.endsWith("today.html")) now else "2026-12-12 10:00:00"
        }
        rule.startBrowser().use {
            rule.onNodeWithContentDescription("Menu").performClick()
            rule.onNode(hasText("Settings") and hasAnyAncestor(isPopup())).performScrollTo().performClick()
            rule.onNodeWithText("Clear Browsing Data").performClick()
            // The figure counts both stored visits.
            rule.onNodeWithText("Browsing history: 2 items").assertExists()

            // The button ends the page, under the bottom bar drawn over it, so the bar is hidden first.
            rule.onNodeWithContentDescription("Hide bottom bar").performClick()
            // Last hour takes only the visit made within it.
            rule.onNodeWithText("Last hour").performClick()
            // The figure is matched exactly, "1 items" included.
            clearAndWaitFor("Browsing history: 1 items")
            assertEquals(listOf("file:///sdcard/saved.html"), BrowserHistoryManager(app).getAll().map { it.url })

            rule.onNodeWithText("All time").performScrollTo().performClick()
            clearAndWaitFor("Browsing history: 0 items")
            // The button stays after everything is cleared.
            rule.onNodeWithText("Clear data").assertExists()
            assertEquals(emptyList<Any>(), BrowserHistoryManager(app).getAll())
        }
    }

    private fun clearAndWaitFor(figure: String) {
        rule.onNodeWithText("Clear data").performScrollTo().performClick()
        // The clear ends on delayed checks, so the main looper's clock is let run.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.onAllNodesWithText(figure).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
