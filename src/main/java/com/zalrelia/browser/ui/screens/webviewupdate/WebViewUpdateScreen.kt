/*
 * Fills the screen with a notice that the installed WebView cannot be used, built from a
 * WebViewVersionManager.Info and an optional error message. The heading depends on info.status,
 * the installed package and version are listed, and the required major version is read from
 * WebViewVersionManager.MIN_SUPPORTED_MAJOR_VERSION. The screen keeps no state. Both buttons only
 * call back to the caller, which decides what updating does and whether continuing is allowed.
 */
package com.zalrelia.browser.ui.screens.webviewupdate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.webview.WebViewVersionManager

/**
 * Shown instead of the browser while the WebView provider is missing or older than the minimum
 * version.
 */
@Composable
fun WebViewUpdateScreen(
    info: WebViewVersionManager.Info,
    errorMessage: String?,
    onUpdate: () -> Unit,
    onContinue: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only UNAVAILABLE gets the not-available heading; every other status gets the update
            // heading.
            Text(
                text = if (info.status == WebViewVersionManager.Status.UNAVAILABLE) {
                    "Android WebView is not available"
                } else {
                    "Android WebView update required"
                },
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )

            Text(
                text = "PBX Browser needs Android WebView version " +
                    "${WebViewVersionManager.MIN_SUPPORTED_MAJOR_VERSION} or newer.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )

            // Missing fields fall back: a null package shows none, and a null versionName adds an
            // empty string. trim() then removes the trailing space that leaves, so "Installed:
            // none " becomes "Installed: none".
            Text(
                text = "Installed: ${info.packageName ?: "none"} ${info.versionName ?: ""}".trim(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            // The error line is drawn only when the caller passes a message.
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }

            // This button only forwards the tap to onUpdate; opening a store or installer is up to
            // the caller.
            Button(
                onClick = onUpdate,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsWebViewUpdateScreen.updateButtonLabel,
            )

            // Continue makes no version check here; it forwards to onContinue, which decides
            // whether the browser may start.
            OutlinedButton(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsWebViewUpdateScreen.continueButtonLabel,
            )
        }
    }
}
