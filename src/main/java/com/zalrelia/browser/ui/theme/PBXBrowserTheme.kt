/*
 * Wraps content in MaterialTheme with the stock Material 3 light or dark colour scheme, with no
 * colour overrides. darkTheme follows the system by default, but a caller can pass it to force one
 * scheme.
 */
package com.zalrelia.browser.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Material 3 theme for the whole app; follows the system dark mode setting.
 */
@Composable
fun PBXBrowserTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme =
        if (darkTheme) {
            darkColorScheme()
        } else {
            lightColorScheme()
        }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
