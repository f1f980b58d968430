/*
 * Declares an empty download manager class with no members yet.
 */
package com.zalrelia.browser.browser.data

class BrowserDownloadManager
