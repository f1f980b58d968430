package com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata

/**
 * The period chosen on Clear Browsing Data. BrowserBrowsingDataManager clears the history visited
 * within it; the cache, cookies and site data are cleared regardless of the range.
 */
enum class BrowserClearDataTimeRange(
    val title: String,
    val millis: Long?
) {
    /**
     * Spans are in milliseconds: 60 × 60 × 1000 = 3,600,000 per hour, and 4 weeks is 28 ×
     * 86,400,000.
     */
    LAST_HOUR("Last hour", 3_600_000L),
    LAST_24_HOURS("Last 24 hours", 86_400_000L),
    LAST_7_DAYS("Last 7 days", 604_800_000L),
    LAST_4_WEEKS("Last 4 weeks", 2_419_200_000L),
    ALL_TIME("All time", null)
}
