package com.zalrelia.browser.browser.update

/**
 * One line of the release notes the update server sends; blank lines never reach here.
 */
data class BrowserReleaseNote(
    val text: String
)
