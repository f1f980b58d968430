/*
 * Counters start at zero; both timestamps take the epoch-millisecond clock value at construction.
 */
package com.zalrelia.browser.browser.tab

data class BrowserTabStatistics(
    val createdAt: Long = System.currentTimeMillis(),
    var lastAccessTime: Long = System.currentTimeMillis(),
    var pageLoadCount: Int = 0,
    var navigationCount: Int = 0,
    var downloadCount: Int = 0,
    var errorCount: Int = 0
)
