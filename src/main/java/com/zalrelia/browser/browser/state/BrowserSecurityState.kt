package com.zalrelia.browser.browser.state

import com.zalrelia.browser.browser.models.BrowserCertificateInfo

/**
 * Detailed security state: secure connection, mixed content and certificate.
 */
data class BrowserSecurityState(
    val isSecure: Boolean = false,
    val hasMixedContent: Boolean = false,
    val certificate: BrowserCertificateInfo? = null
)
