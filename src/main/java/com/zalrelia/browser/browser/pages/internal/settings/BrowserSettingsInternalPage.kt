package com.zalrelia.browser.browser.pages.internal.settings

import androidx.compose.runtime.Composable

import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata.BrowserSettingsClearBrowsingDataPage
import com.zalrelia.browser.browser.pages.internal.settings.cookies.BrowserSettingsCookiesPage
import com.zalrelia.browser.browser.pages.internal.settings.homepage.BrowserSettingsHomepagePage
import com.zalrelia.browser.browser.pages.internal.settings.permissions.BrowserSettingsPermissionsPage
import com.zalrelia.browser.browser.pages.internal.settings.searchengine.BrowserSettingsSearchEnginePage
import com.zalrelia.browser.browser.pages.internal.settings.sidebar.BrowserSettingsSidebarPage
import com.zalrelia.browser.browser.pages.internal.settings.startup.BrowserSettingsStartupPage
import com.zalrelia.browser.browser.pages.internal.settings.theme.BrowserSettingsThemePage
import com.zalrelia.browser.browser.pages.internal.settings.toolbar.BrowserSettingsToolbarPage
import com.zalrelia.browser.browser.pages.internal.settings.trackingprotection.BrowserSettingsTrackingProtectionPage

@Composable
fun BrowserSettingsInternalPage(context: BrowserPageContext) {
    // If the tab has no internal page or route, the early return composes nothing, rather than
    // showing the root settings page.
    val route = context.tab.internalPage?.route ?: return
    
    when (route) {
        "pbx://settings" -> {
            // The root route and the else branch both render BrowserSettingsPage, so an unknown
            // route looks the same on screen as the root.
            BrowserSettingsPage(context)
        }
        "pbx://settings/search-engine" -> {
            BrowserSettingsSearchEnginePage(context)
        }
        "pbx://settings/homepage" -> {
            BrowserSettingsHomepagePage(context)
        }
        "pbx://settings/startup" -> {
            BrowserSettingsStartupPage(context)
        }
        "pbx://settings/theme" -> {
            BrowserSettingsThemePage(context)
        }
        "pbx://settings/toolbar" -> {
            BrowserSettingsToolbarPage(context)
        }
        "pbx://settings/sidebar" -> {
            BrowserSettingsSidebarPage(context)
        }
        "pbx://settings/clear-browsing-data" -> {
            BrowserSettingsClearBrowsingDataPage(context)
        }
        "pbx://settings/cookies" -> {
            BrowserSettingsCookiesPage(context)
        }
        "pbx://settings/tracking-protection" -> {
            BrowserSettingsTrackingProtectionPage(context)
        }
        "pbx://settings/permissions" -> {
            BrowserSettingsPermissionsPage(context)
        }
        else -> {
            // Default fallback to the root settings page
            BrowserSettingsPage(context)
        }
    }
}
