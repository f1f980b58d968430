/*
 * Shows a splash screen with the app image, name, version, a progress bar and a percentage label,
 * then calls onFinished. A coroutine started once advances a shared progress value through fixed
 * steps. Both the bar and the label read that value, so each step redraws them.
 */
package com.zalrelia.browser.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun PBXSplashScreen(onFinished: () -> Unit) {
    // remember keeps this state across recompositions. Each write to floatValue recomposes the bar
    // and the label that read it.
    val progress = remember { mutableFloatStateOf(0f) }

    // Advances the progress bar through fixed percentage steps, then finishes.
    LaunchedEffect(Unit) {
        // Eight steps at 100 ms each, plus the final 200 ms pause, take about one second before
        // onFinished. The steps are uneven, so the bar jumps by 10 to 15 points at a time.
        val steps = listOf(10, 20, 35, 50, 65, 80, 90, 100)
        for (s in steps) {
            delay(100L)
            // Dividing by 100f maps a percent to the 0 to 1 range the indicator takes, so 35
            // becomes 0.35.
            progress.floatValue = s / 100f
        }
        delay(200L)
        // The effect is keyed on Unit, so this runs only once for this composition. If the screen
        // leaves composition before the loop ends, the coroutine is cancelled and onFinished is
        // never called.
        onFinished()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(com.zalrelia.browser.R.drawable.ic_launcher_foreground),
            contentDescription = "PBX Browser",
            modifier = Modifier.size(150.dp)
        )
        Spacer(Modifier.height(28.dp))
        Text("PBX Browser", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("1.0.0", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(32.dp))
        Text("Loading...", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        LinearProgressIndicator(
            progress = progress.floatValue,
            modifier = Modifier.fillMaxWidth().height(6.dp)
        )
        Spacer(Modifier.height(8.dp))
        // Scales the 0 to 1 value back to a whole percent for display.
        Text("${(progress.floatValue * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
    }
}
