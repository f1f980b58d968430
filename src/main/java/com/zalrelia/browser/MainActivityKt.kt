@file:JvmName("MainActivityKt")

package com.zalrelia.browser

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zalrelia.browser.browser.webview.WebViewVersionManager
import com.zalrelia.browser.ui.screens.BrowserScreen
import com.zalrelia.browser.ui.screens.webviewupdate.WebViewUpdateRoute

/**
 * Root composable for the app. Checks the WebView version once on first composition:
 *
 * SUPPORTED -> BrowserScreen
 * UPDATE_RECOMMENDED -> BrowserScreen
 * UPDATE_REQUIRED -> WebViewUpdateRoute
 * UNAVAILABLE -> WebViewUpdateRoute
 */
@Composable
fun PBXApp() {
    val context = androidx.compose.ui.platform.LocalContext.current

    // Run the WebView version check once.
    val webViewInfo = remember { WebViewVersionManager.check(context) }

    // The status stays fixed while PBXApp remains in composition, so a WebView update installed
    // meanwhile does not switch screens.
    when (webViewInfo.status) {
        WebViewVersionManager.Status.SUPPORTED -> {
            BrowserScreen()
        }
        WebViewVersionManager.Status.UPDATE_RECOMMENDED -> {
            // Non-blocking: the user can keep browsing
            BrowserScreen()
        }
        // Both statuses block browsing: BrowserScreen is never composed while either holds.
        WebViewVersionManager.Status.UPDATE_REQUIRED,
        WebViewVersionManager.Status.UNAVAILABLE -> {
            WebViewUpdateRoute(
                context = context,
                webViewInfo = webViewInfo,
                onRetry = remember { { /* retry does nothing */ } },
            )
        }
    }
}
