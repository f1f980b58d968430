/*
 * Settings page for tracking protection that ignores the page context it is given and shows only
 * the shared placeholder titled Tracking Protection.
 */
package com.zalrelia.browser.browser.pages.internal.settings.trackingprotection

import androidx.compose.runtime.Composable
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.pages.internal.BrowserPlaceholderPage

@Composable
internal fun BrowserSettingsTrackingProtectionPage(
    context: BrowserPageContext
) {
    BrowserPlaceholderPage(
        title = "Tracking Protection"
    )
}
