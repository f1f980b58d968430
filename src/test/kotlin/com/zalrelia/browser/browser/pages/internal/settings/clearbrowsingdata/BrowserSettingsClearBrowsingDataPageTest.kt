package com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.browser.data.BrowserHistoryManager
import com.zalrelia.browser.browser.data.EmptyWebStorage
import com.zalrelia.browser.browser.data.storeHistory
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.tab.BrowserTab
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EmptyWebStorage::class])
class BrowserSettingsClearBrowsingDataPageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun clearingBrowsingHistoryEmptiesItAndUpdatesTheFigures() {
        // A visit without a host is outside every PBX site, so Clear Browsing Data removes it.
        storeHistory(app, "Notes" to "file:///sdcard/Download/notes.html")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { BrowserSettingsClearBrowsingDataPage(BrowserPageContext(BrowserTab("settings"))) }
        rule.onNodeWithText("Browsing history: 1 items").assertExists()

        rule.onNodeWithText("Cookies and site data").performScrollTo().performClick()
        rule.onNodeWithText("Cached images and files").performScrollTo().performClick()
        rule.onNodeWithText("Clear data").performScrollTo().performClick()

        rule.onNodeWithText("Browsing history: 0 items").assertExists()
        assertEquals(emptyList<Any>(), BrowserHistoryManager(app).getAll())
    }
}
