/*
 * Keeps one composable icon lambda for each download state and action, named by state and then
 * action. Each lambda shows a Material icon with a fixed content description. The active, paused,
 * failed, completed and other groups each get a delete icon. Paused adds resume, failed adds
 * redownload, and completed adds open and redownload. The fields are internal vars, so code in the
 * same module can reassign any of them.
 */
package com.zalrelia.browser.browser.pages.internal.downloads

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared icon contents for the download item action buttons
object ComposableSingletonsBrowserDownloadsItemView {
internal var activeDeleteIcon: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete download") }

/**
 * Resume reuses the Refresh icon, and the content description is the text that accessibility
 * services read out.
 */
internal var pausedResumeIcon: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Refresh, contentDescription = "Resume download") }

internal var pausedDeleteIcon: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete download") }

internal var failedRedownloadIcon: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Download, contentDescription = "Redownload") }

internal var failedDeleteIcon: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete download") }

internal var completedOpenIcon: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.ArrowUpward, contentDescription = "Open downloaded file") }

internal var completedRedownloadIcon: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Download, contentDescription = "Redownload") }

internal var completedDeleteIcon: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete download") }

/**
 * Delete is the only action defined for the other group.
 */
internal var otherDeleteIcon: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete download") }
}
