package com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata

/**
 * What Clear Browsing Data can remove; BrowserBrowsingDataManager decides what each one clears.
 */
enum class BrowserClearDataType(
    val title: String
) {
    /**
     * Entry order sets the checkbox order on the page, where every type starts checked.
     */
    BROWSING_HISTORY("Browsing history"),
    COOKIES_AND_SITE_DATA("Cookies and site data"),
    CACHED_IMAGES_AND_FILES("Cached images and files")
}
