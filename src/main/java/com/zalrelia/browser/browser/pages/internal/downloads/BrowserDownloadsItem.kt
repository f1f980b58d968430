package com.zalrelia.browser.browser.pages.internal.downloads

import android.app.DownloadManager

/**
 * Represents one real download from the Android DownloadManager.
 *
 * Purpose:
 * - Store detailed download metadata
 * - Determine which controls are enabled
 * - Support delete and redownload actions
 */
data class BrowserDownloadsItem(
    val downloadId: Long,
    val fileName: String,
    val url: String,
    val localUri: String? = null,
    val mimeType: String? = null,
    val statusCode: Int,
    val status: String,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = -1L,
    val size: String,
    val progress: Int = 0,
    val speedBytesPerSecond: Long = 0L,
    val time: String,
    val enabled: Boolean = true
) {

    /**
     * True when the download is still in progress.
     *
     * Covers:
     * - STATUS_PENDING
     * - STATUS_RUNNING
     */
    val isActive: Boolean
        get() {
            // Pending counts as active even though the repository reports its speed as 0.
            return statusCode == DownloadManager.STATUS_PENDING ||

                statusCode == DownloadManager.STATUS_RUNNING
        }

    /**
     * True when the download finished successfully.
     */
    val isCompleted: Boolean
        get() {
            return statusCode == DownloadManager.STATUS_SUCCESSFUL
        }

    /**
     * True when the download failed.
     */
    val isFailed: Boolean
        get() {
            // A missing status column is reported as failed by the repository, so such rows land
            // here too.
            return statusCode == DownloadManager.STATUS_FAILED
        }

    /**
     * True when the download is paused.
     */
    val isPaused: Boolean
        get() {
            return statusCode == DownloadManager.STATUS_PAUSED
        }

    /**
     * True when Android returned a real total file size.
     *
     * If totalBytes is -1, the server did not provide Content-Length.
     */
    val hasProgress: Boolean
        get() {
            // Matches calculateProgress: without a positive total, progress is always 0.
            return totalBytes > 0L
        }

    /**
     * True when the network speed has been measured successfully.
     */
    val hasSpeed: Boolean
        get() {
            // Zero covers both "not measured yet" and a stalled transfer. Both the first sample
            // and a non-running status produce it.
            return speedBytesPerSecond > 0L
        }

    /**
     * True when the downloaded file has the .pbx extension.
     */
    val isPbxFile: Boolean
        get() {
            // The name is lowercased first, so the match is already case-insensitive and
            // ignoreCase is not needed. A name that is only ".pbx" also matches.
            return fileName
                .trim()
                .lowercase()
                .endsWith(
                    suffix = ".pbx",
                    ignoreCase = false
                )
        }
}
