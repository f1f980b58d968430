/*
 * Declares an empty class with no members, constructor parameters or body.
 */
package com.zalrelia.browser.browser.ads.android.admob

class BrowserAdMobProvider
