package com.zalrelia.browser.browser.state

/**
 * Combined security and permission state of the browser.
 */
data class BrowserState(
    val security: BrowserSecurityState = BrowserSecurityState(),
    val permission: BrowserPermissionState = BrowserPermissionState()
)
