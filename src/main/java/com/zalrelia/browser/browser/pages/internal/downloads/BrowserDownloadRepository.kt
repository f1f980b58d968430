/*
 * Reads the Android DownloadManager queue and turns each row into a BrowserDownloadsItem carrying
 * status text, percent progress, formatted size and time, and a measured speed. getDownloads runs
 * one unfiltered query, walks the cursor, and calls the private helpers for each row. Only
 * calculateSpeed keeps state: speedSamples holds the last byte count and time per download ID, so
 * a running download shows a speed only from the second getDownloads call onward. deleteDownload
 * and clearDownloadHistory remove rows from the system queue and drop their samples, and
 * redownload enqueues a new request from an item's stored URL. speedSamples is a plain mutable map
 * with no synchronization of its own.
 */
package com.zalrelia.browser.browser.pages.internal.downloads

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.format.Formatter
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Repository for the Android system DownloadManager.
 *
 * Purpose:
 * - Read the real file download queue
 * - Calculate live download progress (e.g., 45%)
 * - Calculate live network download speed in bytes per second
 * - Allow redownloading files from their original URL
 * - Remove downloads from the system queue
 */
class BrowserDownloadRepository(
    context: Context
) {

    /**
     * One reading of a download's byte count, paired with the wall-clock time in milliseconds when
     * it was taken.
     */
    private data class SpeedSample(
        val bytes: Long,
        val time: Long
    )

    /**
     * The application context is kept instead of the passed one, so the repository holds no
     * shorter-lived context; it is also used for size formatting.
     */
    private val applicationContext: Context =
        context.applicationContext

    /**
     * The cast throws during construction if the system returns no download service.
     */
    private val downloadManager: DownloadManager =
        applicationContext.getSystemService(
            Context.DOWNLOAD_SERVICE
        ) as DownloadManager

    /**
     * Keeps the previous byte count and timestamp for each download.
     *
     * Example:
     * - newBytes - oldBytes = bytes downloaded
     * - newTime - oldTime = milliseconds passed
     *
     * From this we calculate bytes per second.
     */
    private val speedSamples = mutableMapOf<
        Long,
        SpeedSample
    >()

    /**
     * Returns a fresh list of downloads from the system DownloadManager.
     */
    fun getDownloads(): List<BrowserDownloadsItem> {
        val downloads = mutableListOf<BrowserDownloadsItem>()
        // An empty Query has no ID or status filter, so every row the manager returns is read.
        val query = DownloadManager.Query()
        // A null cursor gives an empty list rather than an error.
        val cursor = downloadManager.query(query) ?: return emptyList()
        // use closes the cursor even if reading a row throws.
        cursor.use { data ->
            val idIndex = data.getColumnIndex(DownloadManager.COLUMN_ID)
            val urlIndex = data.getColumnIndex(DownloadManager.COLUMN_URI)
            val localUriIndex = data.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            val titleIndex = data.getColumnIndex(DownloadManager.COLUMN_TITLE)
            val mimeTypeIndex = data.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)
            val statusIndex = data.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val reasonIndex = data.getColumnIndex(DownloadManager.COLUMN_REASON)
            val totalBytesIndex = data.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val downloadedBytesIndex = data.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val lastModifiedIndex = data.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)
            while (data.moveToNext()) {
                // The index does not change between rows, so without an ID column every row is
                // skipped and the list comes back empty.
                if (idIndex < 0) {
                    continue
                }
                val downloadId = data.getLong(idIndex)
                val url = data.getOptionalString(urlIndex)
                    .orEmpty()
                val localUri = data.getOptionalString(localUriIndex)
                // A missing or blank title becomes a fixed label, so fileName is never empty.
                val fileName = data.getOptionalString(titleIndex)
                    .orEmpty()
                    .ifBlank {
                        "Downloaded file"
                    }
                // A blank MIME type becomes null, so redownload does not pass an empty type to the
                // request.
                val mimeType = data.getOptionalString(mimeTypeIndex)
                    ?.trim()
                    ?.ifBlank {
                        null
                    }
                // A missing status column makes the row count as failed.
                val statusCode = if (statusIndex >= 0) {
                    data.getInt(statusIndex)
                } else {
                    DownloadManager.STATUS_FAILED
                }
                val reason = if (reasonIndex >= 0) {
                    data.getInt(reasonIndex)
                } else {
                    0
                }
                // -1 marks an unknown total; BrowserDownloadsItem.hasProgress relies on this when
                // it checks totalBytes > 0.
                val totalBytes = if (totalBytesIndex >= 0) {
                    data.getLong(totalBytesIndex)
                } else {
                    -1L
                }
                val downloadedBytes = if (downloadedBytesIndex >= 0) {
                    data.getLong(downloadedBytesIndex)
                } else {
                    0L
                }
                val lastModified = if (lastModifiedIndex >= 0) {
                    data.getLong(lastModifiedIndex)
                } else {
                    0L
                }
                val status = getStatusText(
                    statusCode,
                    reason
                )
                val progress = calculateProgress(
                    downloadedBytes = downloadedBytes,
                    totalBytes = totalBytes
                )
                // This call also overwrites the stored sample for a running download, so the speed
                // depends on how often getDownloads is called.
                val speedBytesPerSecond = calculateSpeed(
                    downloadId = downloadId,
                    downloadedBytes = downloadedBytes,
                    statusCode = statusCode
                )
                val downloadSize = formatDownloadSize(
                    totalBytes = totalBytes,
                    downloadedBytes = downloadedBytes
                )
                val downloadTime = formatDownloadTime(
                    timestamp = lastModified
                )
                downloads.add(
                    BrowserDownloadsItem(
                        downloadId = downloadId,
                        fileName = fileName,
                        url = url,
                        localUri = localUri,
                        mimeType = mimeType,
                        statusCode = statusCode,
                        status = status,
                        downloadedBytes = downloadedBytes,
                        totalBytes = totalBytes,
                        progress = progress,
                        speedBytesPerSecond = speedBytesPerSecond,
                        size = downloadSize,
                        time = downloadTime
                    )
                )
            }
        }
        return downloads
    }

    /**
     * Deletes one download from the Android system download queue.
     *
     * Call example:
     *
     * downloadRepository.deleteDownload(
     *     downloadId = download.downloadId
     * )
     */
    fun deleteDownload(
        downloadId: Long
    ): Boolean {
        // Any exception from the manager turns into false. The sample is removed first, so it is
        // dropped even when the removal fails.
        return runCatching {
            speedSamples.remove(
                downloadId
            )
            val deletedCount = downloadManager.remove(
                downloadId
            )
            // remove returns how many downloads it removed, so zero means the ID was not in the
            // queue.
            deletedCount > 0
        }.getOrDefault(
            false
        )
    }

    /**
     * Clears the entire download queue from the system DownloadManager.
     *
     * We query every real download ID and delete them one by one.
     */
    fun clearDownloadHistory(): Int {
        // IDs are collected first and deleted after the cursor is closed, so no removal happens
        // while the cursor is open.
        val ids = mutableListOf<Long>()
        val query = DownloadManager.Query()
        val cursor = downloadManager.query(query) ?: return 0
        cursor.use { data ->
            val idIndex =
                data.getColumnIndex(
                    DownloadManager.COLUMN_ID
                )

            if (idIndex < 0) {
                // This return leaves the whole function from inside the inline use block, and the
                // cursor is still closed.
                return 0
            }

            while (data.moveToNext()) {
                ids.add(
                    data.getLong(
                        idIndex
                    )
                )
            }
        }

        var deletedCount = 0

        // Only successful deletions are counted, so the result can be smaller than the number of
        // IDs found.
        ids.forEach { id ->
            if (
                deleteDownload(
                    downloadId = id
                )
            ) {
                deletedCount += 1
            }
        }

        return deletedCount
    }

    /**
     * Reenqueues a download using the original file URL.
     *
     * UI example:
     *
     * downloadRepository.redownload(
     *     item = download
     * )
     */
    fun redownload(
        item: BrowserDownloadsItem
    ): Long? {
        // A blank URL returns null and nothing is enqueued.
        val url = item.url.trim()
        if (url.isBlank()) {
            return null
        }
        // Any exception, for example the Request constructor rejecting a URI that is not http or
        // https, yields null instead of an ID.
        return runCatching {
            val request = DownloadManager.Request(
                Uri.parse(
                    url
                )
            ).apply {
                setTitle(
                    item.fileName
                )
                setDescription(
                    "Downloading ${item.fileName}"
                )
                // The MIME type is set only when present; otherwise the manager chooses one.
                item.mimeType
                    ?.takeIf { it.isNotBlank() }
                    ?.let { setMimeType(it) }
                setNotificationVisibility(
                    DownloadManager.Request
                        .VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
            }
            // Returns the new download's ID. The original entry stays in the queue as a separate
            // row.
            downloadManager.enqueue(request)
        }.getOrNull()
    }

    /**
     * Calculates real progress using:
     *
     * downloadedBytes / totalBytes * 100
     *
     * Example:
     * 1.38 GB / 3.05 GB = 45%
     *
     * If the target server does not provide Content-Length,
     * progress remains 0 instead of displaying a fake percentage.
     */
    private fun calculateProgress(
        downloadedBytes: Long,
        totalBytes: Long
    ): Int {
        // An unknown (-1) or zero total gives 0, which also avoids dividing by zero.
        if (totalBytes <= 0L) {
            return 0
        }

        if (downloadedBytes <= 0L) {
            return 0
        }

        // For 450 of 1000 bytes the result is 45.0, which becomes 45. toInt truncates, so 999 of
        // 1000 gives 99, not 100, and coerceIn caps the value at 100 if downloaded bytes exceed
        // the reported total.
        return ((downloadedBytes.toDouble()
            / totalBytes.toDouble()) * 100.0)
            .toInt()
            .coerceIn(
                minimumValue = 0,
                maximumValue = 100
            )
    }

    /**
     * Calculates live download speed.
     *
     * Example:
     * - 3 seconds ago: 1.00 GB
     * - Now: 1.06 GB
     * - Difference: 0.06 GB in 3 seconds
     * - Speed: about 20.4 MB/s
     *
     * Bytes per second is produced by:
     *
     * bytesChanged * 1000 / timeDeltaMs
     */
    private fun calculateSpeed(
        downloadId: Long,
        downloadedBytes: Long,
        statusCode: Int
    ): Long {
        val now = System.currentTimeMillis()
        // A paused, failed or finished download drops its sample, so a later run starts measuring
        // from scratch. A pending download keeps its sample but still reports 0.
        if (statusCode != DownloadManager.STATUS_RUNNING) {
            if (
                statusCode != DownloadManager.STATUS_PENDING
            ) {
                speedSamples.remove(
                    downloadId
                )
            }

            return 0L
        }

        // The previous sample is read before it is overwritten, so speed covers the interval
        // between two consecutive calls.
        val previousSample =
            speedSamples[downloadId]
        speedSamples[
            downloadId
        ] = SpeedSample(

            bytes = downloadedBytes,

            time = now
        )
        if (
            previousSample == null
        ) {
            // The first time a running download is seen there is nothing to compare with, so the
            // speed is 0.
            return 0L
        }

        val bytesChanged =

            downloadedBytes -

                previousSample.bytes
        val timeChanged =

            now -

                previousSample.time
        // No progress, or a clock that did not move or went backwards, gives 0 and prevents
        // division by zero.
        if (
            bytesChanged <= 0L ||

            timeChanged <= 0L
        ) {
            return 0L
        }

        // Multiplying before dividing keeps precision in integer math: 3,000,000 bytes over 1500
        // ms gives 3,000,000 × 1000 / 1500 = 2,000,000 bytes per second.
        return bytesChanged *

            1000L /

            timeChanged
    }

    /**
     * Converts Android status codes into user-facing status text.
     *
     * Examples:
     * - STATUS_RUNNING = Downloading
     * - STATUS_PAUSED = Paused
     * - STATUS_FAILED = Failed
     * - STATUS_SUCCESSFUL = Done
     */
    private fun getStatusText(
        statusCode: Int,
        reason: Int
    ): String {
        // Any code outside the five DownloadManager statuses, including the failed default used
        // when the status column is missing, maps to a fixed string; those strings are not
        // localized.
        return when (statusCode) {
            DownloadManager.STATUS_PENDING -> {
                "Pending"
            }

            DownloadManager.STATUS_RUNNING -> {
                "Downloading"
            }

            DownloadManager.STATUS_PAUSED -> {
                "Paused"
            }

            DownloadManager.STATUS_SUCCESSFUL -> {
                "Done"
            }

            DownloadManager.STATUS_FAILED -> {
                "Failed"
            }

            else -> {
                "Unknown"
            }
        }
    }

    /**
     * Formats total size or downloaded size.
     *
     * If the total file size is unknown,
     * downloadedBytes is shown instead of inventing a file size.
     */
    private fun formatDownloadSize(
        totalBytes: Long,
        downloadedBytes: Long
    ): String {
        // When the total is unknown, the bytes received so far are shown; for example, total -1
        // with 5,000,000 received formats 5,000,000.
        val size =
            if (totalBytes > 0L) {
                totalBytes
            } else {
                downloadedBytes
            }
        // If neither value is positive, the result is "0 B" without calling the formatter.
        if (size <= 0L) {
            return "0 B"
        }
        // Formatter picks the unit and the decimal style from the context's locale.
        return Formatter.formatFileSize(
            applicationContext,
            size
        )
    }

    /**
     * Formats the real timestamp of the last DownloadManager update.
     */
    private fun formatDownloadTime(
        timestamp: Long
    ): String {
        // A missing or zero timestamp gives an empty string instead of the epoch date.
        if (timestamp <= 0L) {
            return ""
        }
        // Short date and short time in the device's default locale; a new formatter is built on
        // every call.
        return DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            Locale.getDefault()
        ).format(
            Date(timestamp)
        )
    }

    /**
     * Safely reads an optional Cursor string and normalizes missing values.
     */
    private fun Cursor.getOptionalString(
        index: Int
    ): String? {
        // An absent column gives null. Below, the value is trimmed and an empty result also
        // becomes null, so callers treat blank and missing values the same way.
        if (index < 0) {
            return null
        }

        return getString(
            index
        )
            ?.trim()
            ?.takeIf { value ->
                value.isNotEmpty()
            }
    }
}
