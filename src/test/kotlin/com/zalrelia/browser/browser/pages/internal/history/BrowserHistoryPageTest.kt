/*
 * Checks that the history page lists stored visits, deletes one of them and clears them all after
 * a confirmation. Visits are written with storeHistory before BrowserManager.initialize, so the
 * manager starts with them. The page is hosted in a plain ComponentActivity, and every change is
 * checked both on screen and through BrowserManager.getHistory. BrowserManager is shut down after
 * the test.
 */
package com.zalrelia.browser.browser.pages.internal.history

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.data.storeHistory
import com.zalrelia.browser.browser.pages.BrowserPageContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserHistoryPageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = BrowserManager.shutdown()

    @Test
    fun historyPageListsStoredVisitsDeletesOneAndClearsAll() {
        storeHistory(app, "News" to "https://news.example/", "Mail" to "https://mail.example/")
        BrowserManager.initialize(app)
        val tab = BrowserManager.getActiveTab()!!
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { BrowserHistoryPage(BrowserPageContext(tab)) }

        rule.onNodeWithText("News").assertExists()
        // The rows follow the stored order, so the first "Delete" belongs to "News".
        rule.onAllNodesWithText("Delete")[0].performClick()
        rule.onNodeWithText("News").assertDoesNotExist()
        // The deletion reaches the stored history, leaving only the Mail visit.
        assertEquals(listOf("https://mail.example/"), BrowserManager.getHistory().map { it.url })

        rule.onNodeWithText("Clear history").performClick()
        rule.onNodeWithText("Clear browsing history?").assertExists()
        // onNodeWithText matches the whole text by default, so this finds the dialog's "Clear"
        // button and not "Clear history".
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Mail").assertDoesNotExist()
        assertTrue(BrowserManager.getHistory().isEmpty())
    }
}
