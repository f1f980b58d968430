/*
 * Holds one session's record: its runtime, combined security and permission state, security info,
 * last error and download list, with the creation time taken when it is built.
 */
package com.zalrelia.browser.browser.session

import com.zalrelia.browser.browser.models.BrowserDownloadInfo
import com.zalrelia.browser.browser.models.BrowserErrorInfo
import com.zalrelia.browser.browser.models.BrowserSecurityInfo
import com.zalrelia.browser.browser.state.BrowserState

/**
 * copy() is shallow, so a copied session shares the same downloads list.
 */
data class BrowserSession(
    val id: String,
    val createdAt: Long = System.currentTimeMillis(),
    val runtime: BrowserRuntime,
    var state: BrowserState = BrowserState(),
    var security: BrowserSecurityInfo = BrowserSecurityInfo(),
    var lastError: BrowserErrorInfo? = null,
    val downloads: MutableList<BrowserDownloadInfo> = mutableListOf()
)
