/*
 * Renders one download entry as a Compose column: the file name, a size and status line, progress
 * details while a download runs, an optional time line, and a right-aligned row of action buttons
 * chosen by the item's state. The composable keeps no state of its own. Each button only calls one
 * of the lambdas passed in. The private helpers below turn byte counts into display text, and both
 * buildProgressText and formatDownloadSpeed go through formatBytes so all sizes share the same
 * units.
 */
package com.zalrelia.browser.browser.pages.internal.downloads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every callback defaults to an empty lambda, so a caller that leaves one out still gets its
 * button, but tapping it does nothing.
 */
@Composable
fun BrowserDownloadsItemView(
    item: BrowserDownloadsItem,
    onOpen: () -> Unit = {},
    onResume: () -> Unit = {},
    onRedownload: () -> Unit = {},
    onDelete: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = item.fileName,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface
        )

        Text(
            text = "${item.size} • ${item.status}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The bar and its text lines need both flags; an active download with hasProgress false
        // shows only the name, status and buttons.
        if (item.isActive && item.hasProgress) {
            // Clamping keeps the fraction inside 0..1 even if progress is out of range: 42 gives
            // 0.42, 150 gives 1.0 and -5 gives 0.0.
            LinearProgressIndicator(
                progress = {
                    item.progress.coerceIn(0, 100) / 100f
                },
                modifier = Modifier.fillMaxWidth()
            )

            Text(
                text = buildProgressText(item),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            if (item.hasSpeed) {
                Text(
                    text = formatDownloadSpeed(item.speedBytesPerSecond),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Blank means empty or whitespace only, so a time made of spaces adds no extra line.
        if (item.time.isNotBlank()) {
            Text(
                text = item.time,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // The branches are tested in order and only the first true one runs, so an item
            // flagged both active and paused shows only the active branch's single button. Every
            // branch includes a button wired to onDelete, and all buttons follow item.enabled.
            when {
                item.isActive -> {
                    // Cancelling an active download calls the same onDelete callback as deleting.
                    IconButton(
                        onClick = onDelete,
                        enabled = item.enabled,
                        content = ComposableSingletonsBrowserDownloadsItemView.activeDeleteIcon
                    )
                }

                item.isPaused -> {
                    IconButton(
                        onClick = onResume,
                        enabled = item.enabled,
                        content = ComposableSingletonsBrowserDownloadsItemView.pausedResumeIcon
                    )

                    IconButton(
                        onClick = onDelete,
                        enabled = item.enabled,
                        content = ComposableSingletonsBrowserDownloadsItemView.pausedDeleteIcon
                    )
                }

                item.isFailed -> {
                    IconButton(
                        onClick = onRedownload,
                        enabled = item.enabled,
                        content = ComposableSingletonsBrowserDownloadsItemView.failedRedownloadIcon
                    )

                    IconButton(
                        onClick = onDelete,
                        enabled = item.enabled,
                        content = ComposableSingletonsBrowserDownloadsItemView.failedDeleteIcon
                    )
                }

                item.isCompleted -> {
                    IconButton(
                        onClick = onOpen,
                        enabled = item.enabled,
                        content = ComposableSingletonsBrowserDownloadsItemView.completedOpenIcon
                    )

                    IconButton(
                        onClick = onRedownload,
                        enabled = item.enabled,
                        content = ComposableSingletonsBrowserDownloadsItemView.completedRedownloadIcon
                    )

                    IconButton(
                        onClick = onDelete,
                        enabled = item.enabled,
                        content = ComposableSingletonsBrowserDownloadsItemView.completedDeleteIcon
                    )
                }

                else -> {
                    // Any item for which none of the four state flags is true gets only a delete
                    // button.
                    IconButton(
                        onClick = onDelete,
                        enabled = item.enabled,
                        content = ComposableSingletonsBrowserDownloadsItemView.otherDeleteIcon
                    )
                }
            }
        }
    }
}

/**
 * The same clamp as the progress bar is applied here, so the bar and the percentage always agree.
 * A totalBytes of zero or less drops the total, giving "42% • 1.5 MB" instead of "42% • 1.5 MB /
 * 3.0 MB".
 */
private fun buildProgressText(item: BrowserDownloadsItem): String {
    val progress = item.progress.coerceIn(0, 100)
    val downloaded = formatBytes(item.downloadedBytes)

    return if (item.totalBytes <= 0L) {
        "$progress% • $downloaded"
    } else {
        "$progress% • $downloaded / ${formatBytes(item.totalBytes)}"
    }
}

private fun formatDownloadSpeed(bytesPerSecond: Long): String {
    // Zero or negative speeds all print as "0 B/s". A positive speed such as 2048 becomes "2.0
    // KB/s".
    return if (bytesPerSecond <= 0L) {
        "0 B/s"
    } else {
        "${formatBytes(bytesPerSecond)}/s"
    }
}

/**
 * Each step divides by 1024 and prints one decimal place using String.format's default locale, so
 * the decimal separator can differ by device. For example, 1536 gives "1.5 KB", 1048576 gives "1.0
 * MB", and 1023 stays "1023 B".
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) {
        return "$bytes B"
    }

    val kb = bytes / 1024.0

    if (kb < 1024.0) {
        return String.format(
            "%.1f KB",
            kb
        )
    }

    val mb = kb / 1024.0

    if (mb < 1024.0) {
        return String.format(
            "%.1f MB",
            mb
        )
    }

    // GB is the largest unit, so larger sizes keep growing in GB: 2 × 1024⁴ bytes prints "2048.0
    // GB".
    val gb = mb / 1024.0

    return String.format(
        "%.1f GB",
        gb
    )
}
