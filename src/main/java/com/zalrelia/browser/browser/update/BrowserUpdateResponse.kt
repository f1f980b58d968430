/*
 * Carries the result of an update check; each field falls back to false, an empty string or an
 * empty list when not supplied.
 */
package com.zalrelia.browser.browser.update

data class BrowserUpdateResponse(
    val success: Boolean = false,
    val updateRequired: Boolean = false,
    val updateAvailable: Boolean = false,
    val currentVersion: String = "",
    val latestVersion: String = "",
    val minimumSupportedVersion: String = "",
    val downloadUrl: String = "",
    val releaseNotes: List<BrowserReleaseNote> = emptyList()
)
