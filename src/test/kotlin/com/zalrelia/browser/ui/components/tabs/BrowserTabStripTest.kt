/*
 * Works the tab strip through its content descriptions and checks each step against
 * BrowserManager. A new tab becomes active, tapping the first Website node returns to the first
 * tab, and closing that tab leaves the second active.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.startBrowser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserTabStripTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun newTabOpensSwitchesAndCloses(): Unit = rule.startBrowser().use {
        val first = BrowserManager.getActiveTabId()

        // The tab strip's + comes before the sidebar's New Tab entry.
        rule.onAllNodesWithContentDescription("New Tab").onFirst().performClick()
        // waitForIdle lets the click's state change and recomposition settle before BrowserManager
        // is read.
        rule.waitForIdle()
        assertEquals(2, BrowserManager.totalTabs())
        val second = BrowserManager.getActiveTabId()
        assertNotEquals(first, second)

        rule.onAllNodesWithContentDescription("Website").onFirst().performClick()
        rule.waitForIdle()
        assertEquals(first, BrowserManager.getActiveTabId())

        // onNodeWithContentDescription needs exactly one match, so only one Close Tab is on screen
        // here; closing it, with the first tab active, leaves the second tab active.
        rule.onNodeWithContentDescription("Close Tab").performClick()
        rule.waitForIdle()
        assertEquals(1, BrowserManager.totalTabs())
        assertEquals(second, BrowserManager.getActiveTabId())
    }
}
