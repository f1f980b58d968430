package com.zalrelia.browser.browser.state

/**
 * Detailed state for browser permissions.
 */
data class BrowserPermissionState(
    val cameraGranted: Boolean = false,
    val microphoneGranted: Boolean = false,
    val locationGranted: Boolean = false
)
