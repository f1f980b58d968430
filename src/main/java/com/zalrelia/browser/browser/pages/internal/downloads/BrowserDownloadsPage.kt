/*
 * Shows the browser's downloads and lets the user open, resume, redownload or delete each entry,
 * or clear the whole history. The composable keeps one list in Compose state and refills it from
 * BrowserDownloadRepository once a second while it is on screen. Each action handler runs its
 * repository change on the IO dispatcher, then reloads the list and hands it back through an
 * updateDownloads callback, so the screen changes without waiting for the next poll. Opening a
 * file does not touch the repository; it only builds a view intent from the stored URI and MIME
 * type.
 */
package com.zalrelia.browser.browser.pages.internal.downloads

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.pages.BrowserPageContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BrowserDownloadsPage(
    context: BrowserPageContext,
) {
    val androidContext =
        LocalContext.current

    val scope =
        rememberCoroutineScope()

    // Kept across recompositions and rebuilt only when the Android context changes; the polling
    // effect below is keyed on this instance, so a new repository restarts the loop.
    val repository =
        remember(
            androidContext,
        ) {
            BrowserDownloadRepository(
                context =
                    androidContext,
            )
        }

    // Starts empty, so the "No downloads yet." text shows until the first load returns. The
    // polling loop and every action handler write this value, and whichever write lands last is
    // what the screen shows.
    val downloads =
        remember {
            mutableStateOf<List<BrowserDownloadsItem>>(
                value =
                    emptyList(),
            )
        }

    // Reload the download list once a second while the page is shown.
    LaunchedEffect(repository) {
        // The loop stops when the page leaves composition, because the effect's coroutine is
        // cancelled during the delay or while loading.
        while (isActive) {
            downloads.value =
                loadDownloads(repository)

            delay(
                timeMillis =
                    1_000L,
            )
        }
    }

    val scrollState =
        rememberScrollState()

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(
                    all =
                        24.dp,
                ),
        verticalArrangement =
            Arrangement.spacedBy(
                space =
                    16.dp,
            ),
    ) {
        Row(
            modifier =
                Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement.SpaceBetween,
            verticalAlignment =
                Alignment.Top,
        ) {
            Column(
                modifier =
                    Modifier.weight(
                        weight =
                            1f,
                    ),
                verticalArrangement =
                    Arrangement.Top,
            ) {
                Text(
                    text =
                        "Downloads",
                    style =
                        MaterialTheme
                            .typography
                            .headlineSmall,
                )

                Text(
                    text =
                        "View and manage downloaded files.",
                    color =
                        MaterialTheme
                            .colorScheme
                            .onSurfaceVariant,
                    style =
                        MaterialTheme
                            .typography
                            .bodyMedium,
                    modifier =
                        Modifier.padding(
                            top =
                                4.dp,
                        ),
                )
            }

            // Clear history is offered only when at least one entry exists, which is exactly the
            // opposite case of the empty-state text below.
            if (
                downloads.value
                    .isNotEmpty()
            ) {
                Button(
                    onClick = {
                        handleClearDownloadHistory(
                            scope =
                                scope,
                            repository =
                                repository,
                            updateDownloads = { updatedDownloads ->
                                downloads.value =
                                    updatedDownloads
                            },
                        )
                    },
                    content =
                        ComposableSingletonsBrowserDownloadsPage.clearHistoryButtonLabel,
                )
            }
        }

        if (
            downloads.value
                .isEmpty()
        ) {
            Text(
                text =
                    "No downloads yet.",
                color =
                    MaterialTheme
                        .colorScheme
                        .onSurfaceVariant,
                style =
                    MaterialTheme
                        .typography
                        .bodyLarge,
                modifier =
                    Modifier.padding(
                        top =
                            24.dp,
                    ),
            )
        }

        // Each item's callbacks capture that item, so an action always targets the entry it was
        // drawn for, even if the list is replaced before the coroutine runs.
        downloads.value.forEach { download ->
            BrowserDownloadsItemView(
                item = download,
                onOpen = {
                    handleOpenDownload(
                        context =
                            androidContext,
                        download =
                            download,
                    )
                },
                onResume = {
                    handleResumeDownload(
                        scope =
                            scope,
                        repository =
                            repository,
                        download =
                            download,
                        updateDownloads = { updatedDownloads ->
                            downloads.value =
                                updatedDownloads
                        },
                    )
                },
                onRedownload = {
                    handleRedownloadDownload(
                        scope =
                            scope,
                        repository =
                            repository,
                        download =
                            download,
                        updateDownloads = { updatedDownloads ->
                            downloads.value =
                                updatedDownloads
                        },
                    )
                },
                onDelete = {
                    handleDeleteDownload(
                        scope =
                            scope,
                        repository =
                            repository,
                        download =
                            download,
                        updateDownloads = { updatedDownloads ->
                            downloads.value =
                                updatedDownloads
                        },
                    )
                },
            )
        }
    }
}

/**
 * Reads the repository on the IO dispatcher and returns to the caller's dispatcher, so both the
 * polling loop and the handlers can assign the result to Compose state directly.
 */
private suspend fun loadDownloads(
    repository: BrowserDownloadRepository,
): List<BrowserDownloadsItem> {
    return withContext(
        context =
            Dispatchers.IO,
    ) {
        repository.getDownloads()
    }
}

/**
 * Deletes by downloadId and then reloads the full list instead of removing the item locally, so
 * the screen shows whatever the repository holds after the delete.
 */
private fun handleDeleteDownload(
    scope: CoroutineScope,
    repository: BrowserDownloadRepository,
    download: BrowserDownloadsItem,
    updateDownloads: (
        List<BrowserDownloadsItem>,
    ) -> Unit,
) {
    scope.launch {
        withContext(
            context =
                Dispatchers.IO,
        ) {
            repository.deleteDownload(
                downloadId =
                    download.downloadId,
            )
        }

        // The refresh runs only after the IO block has finished, so the reloaded list already
        // reflects the delete.
        updateDownloads(
            loadDownloads(
                repository =
                    repository,
            ),
        )
    }
}

/**
 * Passes the whole item, not just its id, to the repository, then reloads the list the same way as
 * the other handlers.
 */
private fun handleRedownloadDownload(
    scope: CoroutineScope,
    repository: BrowserDownloadRepository,
    download: BrowserDownloadsItem,
    updateDownloads: (
        List<BrowserDownloadsItem>,
    ) -> Unit,
) {
    scope.launch {
        withContext(
            context =
                Dispatchers.IO,
        ) {
            repository.redownload(
                item =
                    download,
            )
        }

        updateDownloads(
            loadDownloads(
                repository =
                    repository,
            ),
        )
    }
}

/**
 * Makes the same repository call as the redownload handler, passing the whole item, and then
 * reloads the list.
 */
private fun handleResumeDownload(
    scope: CoroutineScope,
    repository: BrowserDownloadRepository,
    download: BrowserDownloadsItem,
    updateDownloads: (
        List<BrowserDownloadsItem>,
    ) -> Unit,
) {
    scope.launch {
        withContext(
            context =
                Dispatchers.IO,
        ) {
            repository.redownload(
                item =
                    download,
            )
        }

        updateDownloads(
            loadDownloads(
                repository =
                    repository,
            ),
        )
    }
}

/**
 * Does nothing for entries that are not completed or have no stored URI. For example, a null
 * localUri becomes an empty string after orEmpty and the method returns before building any
 * intent.
 */
private fun handleOpenDownload(
    context: Context,
    download: BrowserDownloadsItem,
) {
    if (!download.isCompleted) {
        return
    }

    val storedUri =
        download.localUri
            ?.trim()
            .orEmpty()

    if (storedUri.isBlank()) {
        return
    }

    // Any exception from parsing the URI or starting the activity, for example when no installed
    // app handles the intent, is logged with the file name and not rethrown, so a tap never
    // crashes the page.
    runCatching {
        val uri =
            Uri.parse(
                storedUri,
            )

        val mimeType =
            download.mimeType
                ?.trim()
                ?.takeIf(
                    predicate =
                        String::isNotEmpty,
                )
                ?: "*/*"

        val openIntent =
            Intent(
                Intent.ACTION_VIEW,
            ).apply {
                setDataAndType(
                    uri,
                    mimeType,
                )
                // Lets the receiving app read a content URI that it could not otherwise access.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
                // Required because startActivity is called on a Context that may not be an
                // Activity, and Android rejects such launches without this flag.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK,
                )
            }

        context.startActivity(
            openIntent,
        )
    }.onFailure { error ->
        Log.e(
            "PBX_DOWNLOAD",
            "Unable to open downloaded file: ${download.fileName}",
            error,
        )
    }
}

/**
 * Clears the history on the IO dispatcher and then reloads. The reloaded list decides whether the
 * page switches to the empty state and hides this button.
 */
private fun handleClearDownloadHistory(
    scope: CoroutineScope,
    repository: BrowserDownloadRepository,
    updateDownloads: (
        List<BrowserDownloadsItem>,
    ) -> Unit,
) {
    scope.launch {
        withContext(
            context =
                Dispatchers.IO,
        ) {
            repository.clearDownloadHistory()
        }

        updateDownloads(
            loadDownloads(
                repository =
                    repository,
            ),
        )
    }
}
