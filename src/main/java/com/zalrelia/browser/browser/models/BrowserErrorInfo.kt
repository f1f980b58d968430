/*
 * Records a load failure; timestamp defaults to construction time in epoch milliseconds, which
 * copy() carries over.
 */
package com.zalrelia.browser.browser.models

data class BrowserErrorInfo(
    val errorCode: Int = 0,
    val description: String = "",
    val failingUrl: String = "",
    val isMainFrame: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
