/*
 * Builds the settings home page from a fixed list of three sections: Privacy & Security, General
 * and Appearance. Each item is tied to a constant in BrowserSettingsRoutes. The sections are drawn
 * under a "Settings" heading in a column that scrolls both horizontally and vertically. Each
 * section goes to BrowserSettingsSectionView along with the page context, which is what item views
 * need to call navigation for their tab. Only Clear Browsing Data is built with enabled = true;
 * every other entry has enabled = false.
 */
package com.zalrelia.browser.browser.pages.internal.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserSettingsPage(
    context: BrowserPageContext
) {
    // The list is a plain local that is not remembered, so it is rebuilt on every recomposition.
    // The order of sections and items here is the order on screen. All ten routes used here are
    // matched by BrowserSettingsPageManager.findPage.
    val sections =
        listOf(
            BrowserSettingsSection(
                title = "Privacy & Security",
                items =
                    listOf(
                        BrowserSettingsItem(
                            title = "Clear Browsing Data",
                            description =
                                "Remove browsing history and stored data.",
                            route = BrowserSettingsRoutes.CLEAR_BROWSING_DATA,
                            enabled = true
                        ),
                        BrowserSettingsItem(
                            title = "Tracking Protection",
                            description =
                                "Control protection against tracking.",
                            route = BrowserSettingsRoutes.TRACKING_PROTECTION,
                            enabled = false
                        ),
                        BrowserSettingsItem(
                            title = "Cookies",
                            description =
                                "Manage cookies and site data.",
                            route = BrowserSettingsRoutes.COOKIES,
                            enabled = false
                        ),
                        BrowserSettingsItem(
                            title = "Permissions",
                            description =
                                "Manage website permissions.",
                            route = BrowserSettingsRoutes.PERMISSIONS,
                            enabled = false
                        )
                    )
            ),
            BrowserSettingsSection(
                title = "General",
                items =
                    listOf(
                        BrowserSettingsItem(
                            title = "Homepage",
                            description =
                                "Choose the page that opens when the browser starts.",
                            route = BrowserSettingsRoutes.HOMEPAGE,
                            enabled = false
                        ),
                        BrowserSettingsItem(
                            title = "Search Engine",
                            description =
                                "Choose your default search engine.",
                            route = BrowserSettingsRoutes.SEARCH_ENGINE,
                            enabled = false
                        ),
                        BrowserSettingsItem(
                            title = "Startup",
                            description =
                                "Choose what happens when PBX Browser starts.",
                            route = BrowserSettingsRoutes.STARTUP,
                            enabled = false
                        )
                    )
            ),
            BrowserSettingsSection(
                title = "Appearance",
                items =
                    listOf(
                        BrowserSettingsItem(
                            title = "Sidebar",
                            description =
                                "Configure the browser sidebar.",
                            route = BrowserSettingsRoutes.SIDEBAR,
                            enabled = false
                        ),
                        BrowserSettingsItem(
                            title = "Theme",
                            description =
                                "Customize the browser appearance.",
                            route = BrowserSettingsRoutes.THEME,
                            enabled = false
                        ),
                        BrowserSettingsItem(
                            title = "Toolbar",
                            description =
                                "Customize the browser toolbar.",
                            route = BrowserSettingsRoutes.TOOLBAR,
                            enabled = false
                        )
                    )
            )
        )
    // rememberScrollState keeps each offset across recompositions. Each axis needs its own state
    // object, so the two cannot share one.
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()

    // fillMaxSize sets the viewport before the scroll modifiers. Padding comes after both scrolls,
    // so the 24dp margin scrolls with the content and does not stay fixed at the edges.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .horizontalScroll(horizontalScrollState)
                .verticalScroll(verticalScrollState)
                .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // The heading uses the default Text style, with no typography or colour given. spacedBy
        // puts 24dp between it and the first section.
        Text(
            text = "Settings"
        )

        // Sections are drawn in list order, and each one gets the same page context.
        sections.forEach { section ->
            BrowserSettingsSectionView(
                context = context,
                section = section
            )
        }
    }
}
