package com.zalrelia.browser

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.zalrelia.browser.browser.webview.WebViewVersionManager
import com.zalrelia.browser.ui.screens.BrowserScreen
import com.zalrelia.browser.ui.screens.webviewupdate.WebViewUpdateRoute

/**
 * Root composable for the app. Checks the WebView version on first composition, and again each
 * time Continue is pressed on the update screen:
 *
 * SUPPORTED -> BrowserScreen
 * UPDATE_RECOMMENDED -> BrowserScreen
 * UPDATE_REQUIRED -> WebViewUpdateRoute
 * UNAVAILABLE -> WebViewUpdateRoute
 */
@Composable
fun PBXApp() {
    // The same context serves the first check, every check behind Continue and the update route.
    val context = LocalContext.current

    // Run the WebView version check on first composition.
    var webViewInfo by remember { mutableStateOf(WebViewVersionManager.check(context)) }

    // Replaced by the fresh check behind Continue, so a WebView update installed meanwhile
    // switches to the browser.
    when (webViewInfo.status) {
        // Every status has a branch, so adding one to Status fails to compile here until it is
        // placed on one side.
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
            // Continue only reruns the check; this route stays until the new status leaves these
            // two.
            WebViewUpdateRoute(
                context = context,
                info = webViewInfo,
                onContinue = { webViewInfo = WebViewVersionManager.check(context) },
            )
        }
    }
}
