/*
 * Records a permission decision for one origin and its requested resources, with grant and
 * remember flags, timestamped at construction.
 */
package com.zalrelia.browser.browser.models

data class BrowserPermissionInfo(
    val origin: String = "",
    val resources: List<String> = emptyList(),
    val granted: Boolean = false,
    val remember: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
