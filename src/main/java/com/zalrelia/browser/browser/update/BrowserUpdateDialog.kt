/*
 * Renders a blocking update prompt from a BrowserUpdateResponse: a fixed heading and sentence,
 * then the response's current, latest and minimum supported versions, then each release note as a
 * bullet. The dialog keeps no state and only reports the button press through onUpdateClick, so
 * whether it stays on screen is decided entirely by whether the caller keeps composing it.
 */
package com.zalrelia.browser.browser.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The update is required, so tapping outside or back does nothing; the only way on is the Update
 * button, which starts the download.
 */
@Composable
fun BrowserUpdateDialog(

    response: BrowserUpdateResponse,

    onUpdateClick: () -> Unit

) {

    // Because the dismiss callback is empty, the caller is the only one who can remove the dialog,
    // by no longer composing it.
    AlertDialog(

        onDismissRequest = {},

        confirmButton = {

            Button(

                onClick =
                    onUpdateClick
            ) {

                Text(
                    text = "Update"
                )
            }
        },

        title = {

            Text(
                text = "Update Required"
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
                        8.dp
                    ),

                horizontalAlignment =
                    Alignment.Start
            ) {

                // The version lines below print the response values exactly as they are held, with
                // no formatting or comparison done here.
                Text(
                    text = "A new browser version is required to continue."
                )

                Text(
                    text = "Current version: ${response.currentVersion}"
                )

                Text(
                    text = "Latest version: ${response.latestVersion}"
                )

                Text(
                    text = "Minimum supported version: ${response.minimumSupportedVersion}"
                )

                // One line per note, in the order the server sent them.
                response.releaseNotes.forEach { note ->

                    Text(
                        text = "• ${note.text}"
                    )
                }
            }
        }
    )
}
