/*
 * Draws a full-width, square-capped linear bar from an integer percentage, turning it into the
 * 0..1 fraction that the Material 3 indicator reads through a lambda.
 */
package com.zalrelia.browser.ui.components.browserprogress

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap

@Composable
fun BrowserProgress(
    progress: Int,
    modifier: Modifier = Modifier
) {

    // Out-of-range input is pinned to the ends, so 150 draws a full bar, -5 an empty one, and 42
    // becomes 0.42.
    val clamped =
        progress
            .coerceIn(0, 100)

    val value =
        clamped / 100f

    LinearProgressIndicator(

        progress = { value },

        modifier =
            modifier.fillMaxWidth(),

        strokeCap =
            StrokeCap.Square
    )
}
