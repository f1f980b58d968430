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
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J8 in the running app: ⋮ → Settings → Clear Browsing Data, cleared with the boxes as they come. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebStorageStubs::class])
class BrowserSettingsClearBrowsingDataPageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun clearingWithTheBoxesAsTheyComeEmptiesHistoryAndUpdatesTheFigures() {
        // A visit without a host is outside every PBX site, so Clear Browsing Data removes it.
        storeHistory(app, "Saved" to "file:///sdcard/saved.html")
        rule.startBrowser().use {
            rule.onNodeWithContentDescription("Menu").performClick()
            rule.onNode(hasText("Settings") and hasAnyAncestor(isPopup())).performScrollTo().performClick()
            rule.onNodeWithText("Clear Browsing Data").performClick()
            rule.onNodeWithText("Browsing history: 1 items").assertExists()

            // The button ends the page, under the bottom bar drawn over it, so the bar is hidden first.
            rule.onNodeWithContentDescription("Hide bottom bar").performClick()
            rule.onNodeWithText("Clear data").performScrollTo().performClick()
            // The clear ends on delayed checks, so the main looper's clock is let run.
            rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                rule.onAllNodesWithText("Browsing history: 0 items").fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNodeWithText("Clear data").assertExists()
            assertEquals(emptyList<Any>(), BrowserHistoryManager(app).getAll())
        }
    }
}
