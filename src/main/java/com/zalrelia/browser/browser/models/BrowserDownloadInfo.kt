/*
 * Describes one download; startedAt defaults to epoch milliseconds at construction, and copy()
 * keeps the original value.
 */
package com.zalrelia.browser.browser.models

data class BrowserDownloadInfo(
    val url: String = "",
    val fileName: String = "",
    val mimeType: String = "",
    val contentLength: Long = 0L,
    val userAgent: String = "",
    val contentDisposition: String = "",
    val startedAt: Long = System.currentTimeMillis()
)
