/*
 * One session account: only accountId is required, and lastUsedAt is kept as text.
 */
package com.zalrelia.browser.browser.devicesession

data class PBXAccount(
    val accountId: String,
    val accountName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val lastUsedAt: String? = null,
)
