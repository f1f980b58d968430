package com.zalrelia.browser.browser.pages.internal.history

/**
 * One stored visit. Records are matched by title, url and time together, so two visits to the
 * same URL stay separate rows.
 */
data class BrowserHistoryItem(
    val title: String,
    val url: String,
    val time: String,
    val enabled: Boolean
)
