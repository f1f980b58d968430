/*
 * Checks for a browser update and downloads the update APK on a background IO scope, and reports
 * each phase as a BrowserUpdateState through a StateFlow that observers read. checkForUpdate asks
 * BrowserUpdateRepository and turns the response into UpdateRequired or UpToDate. startDownload
 * streams an HTTPS file into the app cache, reports percent progress, and ends with Downloaded
 * carrying the file path. Each operation keeps its own Job, so a second call is ignored while the
 * first is still active. Both jobs write the same state, so whichever writes last decides what
 * observers see.
 */
package com.zalrelia.browser.browser.update

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BrowserUpdateManager(
    private val repository: BrowserUpdateRepository
) {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope or the other job. The IO
     * dispatcher is used because both jobs block on network and disk.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The state starts at Idle, and resetState puts it back here.
     */
    private val _state = MutableStateFlow<BrowserUpdateState>(BrowserUpdateState.Idle)
    val state: StateFlow<BrowserUpdateState> = _state.asStateFlow()

    /**
     * These jobs are kept so a repeated call can see that a job is still active and return without
     * launching another.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null

    fun checkForUpdate() {
        Log.d("PBX_UPDATE", "BrowserUpdateManager: checkForUpdate() called")

        // This check only covers other checks, so a check can start while a download is running.
        if (checkJob?.isActive == true) {
            Log.d("PBX_UPDATE", "BrowserUpdateManager: check already running")
            return
        }

        Log.d("PBX_UPDATE", "BrowserUpdateManager: launching update coroutine")

        checkJob = scope.launch {
            try {
                Log.d("PBX_UPDATE", "BrowserUpdateManager: coroutine started")
                _state.value = BrowserUpdateState.Checking

                Log.d("PBX_UPDATE", "BrowserUpdateManager: calling repository.checkForUpdate()")
                val response = repository.checkForUpdate()
                Log.d("PBX_UPDATE", "BrowserUpdateManager: repository response received")
                Log.d(
                    "PBX_UPDATE",
                    "BrowserUpdateManager: updateRequired=${response.updateRequired}, " +
                            "updateAvailable=${response.updateAvailable}, " +
                            "current=${response.currentVersion}, " +
                            "latest=${response.latestVersion}, " +
                            "minimum=${response.minimumSupportedVersion}"
                )

                // Only updateRequired chooses UpdateRequired. Every other response becomes
                // UpToDate with the version string the server reported.
                if (response.updateRequired) {
                    _state.value = BrowserUpdateState.UpdateRequired(response)
                    Log.d("PBX_UPDATE", "BrowserUpdateManager: state = Checking")
                } else {
                    _state.value = BrowserUpdateState.UpToDate(response.currentVersion)
                }
            } catch (e: Throwable) {
                _state.value =
                    BrowserUpdateState.Error(e.message ?: "Unable to check for browser updates.")
            }
        }
    }

    fun startDownload(context: Context, downloadUrl: String) {
        if (downloadJob?.isActive == true) {
            return
        }

        // A blank URL is rejected before any launch, so Error is set at once on the caller's
        // thread.
        if (downloadUrl.isBlank()) {
            _state.value = BrowserUpdateState.Error("Browser update download URL is empty.")
            return
        }

        downloadJob = scope.launch {
            try {
                _state.value = BrowserUpdateState.Downloading(0)

                val updateDir = File(context.cacheDir, "browser_update")
                if (!updateDir.exists()) {
                    updateDir.mkdirs()
                }

                // A fixed file name is used, and any earlier file is deleted so each download
                // writes a fresh file.
                val apkFile = File(updateDir, "pbx-browser-update.apk")
                if (apkFile.exists()) {
                    apkFile.delete()
                }

                val url = URL(downloadUrl)
                // Only the https scheme passes. For example, an http address throws here, and the
                // catch below turns it into Error with this message.
                if (!url.protocol.equals("https", ignoreCase = true)) {
                    throw Exception("Browser update download URL must use HTTPS.")
                }
                val connection = url.openConnection() as HttpURLConnection

                try {
                    connection.apply {
                        requestMethod = "GET"
                        // Timeouts are in milliseconds: 15 s to connect and 60 s between reads.
                        connectTimeout = 15000
                        readTimeout = 60000
                        instanceFollowRedirects = true
                        useCaches = false
                        setRequestProperty("Accept", "application/vnd.android.package-archive")
                    }

                    connection.connect()

                    val status = connection.responseCode

                    // Any status outside 2xx throws, for example "HTTP 404", and ends up as Error.
                    if (status !in 200..299) {
                        throw Exception("Browser update download failed. HTTP $status.")
                    }

                    // This is -1 when the server sends no length. In that case progress stays at 0
                    // until the file finishes.
                    val contentLength = connection.contentLengthLong

                    connection.inputStream.use { input ->
                        FileOutputStream(apkFile).use { output ->
                            val buffer = ByteArray(16 * 1024)
                            var totalRead = 0L
                            var bytesRead: Int

                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                // Stops at the next chunk once cancelDownload cancels the job.
                                ensureActive()
                                output.write(buffer, 0, bytesRead)
                                totalRead += bytesRead

                                if (contentLength > 0L) {
                                    // The multiply comes before the divide so integer division
                                    // keeps the percent, and Long keeps the product from
                                    // overflowing. For example, 5,000,000 of 20,000,000 bytes
                                    // gives 500,000,000 / 20,000,000 = 25.
                                    val progress = ((totalRead * 100L) / contentLength).toInt()
                                    _state.value =
                                        BrowserUpdateState.Downloading(progress.coerceIn(0, 100))
                                }
                            }
                        }
                    }

                    // This rejects a missing file or an empty body even after a 2xx response.
                    if (!apkFile.exists() || apkFile.length() <= 0L) {
                        throw Exception("Browser update APK was not downloaded correctly.")
                    }

                    // Progress is set to 100 before Downloaded, so it reaches 100 even when the
                    // length was unknown.
                    _state.value = BrowserUpdateState.Downloading(100)
                    _state.value = BrowserUpdateState.Downloaded(apkFile.absolutePath)
                } finally {
                    // disconnect runs in finally, so it happens on success, on an exception, and
                    // on cancellation.
                    connection.disconnect()
                }
            } catch (e: Throwable) {
                _state.value =
                    BrowserUpdateState.Error(e.message ?: "Unable to download browser update.")
            }
        }
    }

    /**
     * Cancellation only takes effect at the ensureActive check before the next chunk is written.
     */
    fun cancelDownload() {
        downloadJob?.cancel()
        downloadJob = null
    }

    /**
     * This does not cancel running jobs, so an active check or download can still overwrite Idle
     * later.
     */
    fun resetState() {
        _state.value = BrowserUpdateState.Idle
    }

    /**
     * After the scope is cancelled, later checkForUpdate or startDownload calls launch coroutines
     * that never run.
     */
    fun close() {
        checkJob?.cancel()
        downloadJob?.cancel()
        scope.cancel()
    }
}
