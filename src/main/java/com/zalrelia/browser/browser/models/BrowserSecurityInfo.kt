/*
 * Summarizes connection security and mixed content; certificate stays null unless certificate
 * details are supplied.
 */
package com.zalrelia.browser.browser.models

data class BrowserSecurityInfo(
    val isSecureConnection: Boolean = false,
    val hasMixedContent: Boolean = false,
    val certificate: BrowserCertificateInfo? = null
)
