/*
 * Carries a certificate's subject, issuer, validity bounds and secure flag, with empty or zero
 * defaults.
 */
package com.zalrelia.browser.browser.models

data class BrowserCertificateInfo(
    val issuedTo: String = "",
    val issuedBy: String = "",
    val validFrom: Long = 0L,
    val validUntil: Long = 0L,
    val isSecure: Boolean = false
)
