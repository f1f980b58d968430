/*
 * Immutable session record whose four fields are all nullable and default to null.
 */
package com.zalrelia.browser.browser.account

data class PBXAccountSession(
    val sessionId: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null
)
