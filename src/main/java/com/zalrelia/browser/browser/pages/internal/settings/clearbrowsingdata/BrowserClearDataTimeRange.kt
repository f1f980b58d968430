package com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata

/**
 * The period chosen on Clear Browsing Data. BrowserBrowsingDataManager only logs it: data is
 * cleared regardless of the range.
 */
enum class BrowserClearDataTimeRange(
    val title: String
) {
    LAST_HOUR("Last hour"),
    LAST_24_HOURS("Last 24 hours"),
    LAST_7_DAYS("Last 7 days"),
    LAST_4_WEEKS("Last 4 weeks"),
    ALL_TIME("All time")
}
