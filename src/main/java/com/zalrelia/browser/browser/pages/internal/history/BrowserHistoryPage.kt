/*
 * Shows the browsing history as a scrolling column of BrowserHistoryItemView rows. The rows come
 * from a list held in Compose state, read from BrowserManager. Every change the page makes goes to
 * BrowserManager first and is then followed by a fresh getHistory() read, so the rows always show
 * what the store returns rather than a locally edited copy. Clearing everything goes through a
 * confirmation dialog whose visibility is a second piece of state.
 */
package com.zalrelia.browser.browser.pages.internal.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

/**
 * Lists what the history store holds, newest first. Open loads the URL in this page's tab;
 * Delete and Clear history change the store and reload the list from it.
 */
@Composable
fun BrowserHistoryPage(
    context: BrowserPageContext
) {
    // This is a snapshot read when the page first composes. It is reread only after a Delete or a
    // confirmed Clear, so visits added elsewhere while the page stays open do not appear until one
    // of those happens.
    val history =
        remember {
            mutableStateOf(
                BrowserManager.getHistory()
            )
        }

    // Only the header button sets this to true. The dialog's confirm, cancel and outside-tap paths
    // all set it back to false.
    val showClearDialog =
        remember {
            mutableStateOf(false)
        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "History",
                style = MaterialTheme.typography.headlineSmall
            )

            // The clear button is offered only when there is something to clear.
            if (history.value.isNotEmpty()) {
                Button(
                    onClick = {
                        showClearDialog.value = true
                    },
                    content = ComposableSingletonsBrowserHistoryPage.clearHistoryButtonText
                )
            }
        }

        // The empty message and the row loop exclude each other: an empty list shows the message
        // and composes no rows.
        if (history.value.isEmpty()) {
            Text(
                text = "No history yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // Every record is composed at once inside the scrolling column, with no lazy loading and
        // no keys. A long history therefore builds all its rows on each pass.
        history.value.forEach { item ->
            BrowserHistoryItemView(
                item = item,
                onOpen = {
                    BrowserRouter.navigate(
                        tabId = context.tab.id,
                        url = item.url
                    )
                },
                onDelete = {
                    BrowserManager.deleteHistory(item)
                    history.value = BrowserManager.getHistory()
                }
            )
        }
    }

    // Confirming clears the store, rereads it and closes the dialog. The reread list is empty,
    // which also removes the header's Clear button. Cancel and dismiss only close the dialog.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = {
                showClearDialog.value = false
            },
            title = ComposableSingletonsBrowserHistoryPage.clearHistoryDialogTitle,
            text = ComposableSingletonsBrowserHistoryPage.clearHistoryDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        BrowserManager.clearHistory()
                        history.value = BrowserManager.getHistory()
                        showClearDialog.value = false
                    },
                    content = ComposableSingletonsBrowserHistoryPage.clearButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showClearDialog.value = false
                    },
                    content = ComposableSingletonsBrowserHistoryPage.cancelButtonText
                )
            }
        )
    }
}
