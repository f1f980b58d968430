/*
 * Asks the user to install a downloaded update; back presses and outside taps do nothing, so the
 * Install button, which calls onInstallClick, is the only action offered.
 */
package com.zalrelia.browser.browser.update

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun BrowserUpdateInstallDialog(

    onInstallClick: () -> Unit

) {

    AlertDialog(

        onDismissRequest = {},

        confirmButton = {

            Button(

                onClick =
                    onInstallClick
            ) {

                Text(
                    text = "Install"
                )
            }
        },

        title = {

            Text(
                text = "Update Downloaded"
            )
        },

        text = {

            Text(
                text = "The update has been downloaded successfully. Would you like to install it now?"
            )
        }
    )
}
