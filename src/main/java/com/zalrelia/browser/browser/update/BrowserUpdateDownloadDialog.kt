/*
 * Shows a dialog with a progress bar and a percentage label, both driven only by the progress
 * value passed in on each recomposition. The empty onDismissRequest and confirmButton give the
 * user no way to close it, so it goes away only when the caller stops composing it.
 */
package com.zalrelia.browser.browser.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BrowserUpdateDownloadDialog(

    progress: Int

) {

    // Clamped to 0..100 so the bar and label stay in range: 150 shows 100%, and -5 shows 0%.
    val safeProgress =
        progress.coerceIn(
            0,
            100
        )

    AlertDialog(

        onDismissRequest = {},

        confirmButton = {},

        title = {

            Text(
                text = "Downloading Update"
            )
        },

        text = {

            Column(

                modifier =
                    Modifier

                        .fillMaxWidth()

                        .padding(
                            4.dp
                        ),

                verticalArrangement =
                    Arrangement.spacedBy(
                        12.dp
                    ),

                horizontalAlignment =
                    Alignment.Start
            ) {

                Text(
                    text = "Downloading the new browser version..."
                )

                // The whole percent becomes a fraction, so 42 fills 0.42 of the bar width.
                LinearProgressIndicator(

                    progress =
                        safeProgress / 100f,

                    modifier = Modifier

                        .fillMaxWidth()
                )

                Text(
                    text = "$safeProgress%"
                )
            }
        }
    )
}
