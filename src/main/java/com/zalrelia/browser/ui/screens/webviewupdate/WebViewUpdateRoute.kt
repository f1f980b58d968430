/*
 * Hosts the WebView update screen. Update opens the update page. Continue re-checks the installed
 * version, shows the refreshed info, and calls onContinue only when the status is SUPPORTED; any
 * other status shows an error instead.
 */
package com.zalrelia.browser.ui.screens.webviewupdate

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zalrelia.browser.browser.webview.WebViewVersionManager

@Composable
fun WebViewUpdateRoute(
    context: Context,
    info: WebViewVersionManager.Info,
    onContinue: () -> Unit,
) {
    // Keys the remember on context so the callbacks use the application context, which is
    // recomputed only when the passed context changes.
    val appContext = remember(context) { context.applicationContext }
    // Seeded from info on first composition only; later info arguments are ignored, and only a
    // Continue re-check replaces it.
    var currentInfo by remember { mutableStateOf(info) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    WebViewUpdateScreen(
        info = currentInfo,
        errorMessage = errorMessage,
        onUpdate = {
            WebViewVersionManager.openUpdatePage(appContext)
        },
        onContinue = {
            val refreshed = WebViewVersionManager.check(appContext)
            currentInfo = refreshed
            if (refreshed.status == WebViewVersionManager.Status.SUPPORTED) {
                errorMessage = null
                onContinue()
            } else {
                errorMessage = "WebView is still outdated. Please update Android WebView to version ${WebViewVersionManager.MIN_SUPPORTED_MAJOR_VERSION} or newer."
            }
        },
    )
}
