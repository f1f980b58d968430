/*
 * Sets the WebView package Robolectric reports (none for null) and returns the Status that
 * WebViewVersionManager.check gives for it.
 */
package com.zalrelia.browser.browser.webview

import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewVersionManagerTest {
    private fun statusFor(versionName: String?): WebViewVersionManager.Status {
        ShadowWebView.setCurrentWebViewPackage(
            versionName?.let { PackageInfo().apply { packageName = "com.google.android.webview"; this.versionName = it } },
        )
        return WebViewVersionManager.check(ApplicationProvider.getApplicationContext()).status
    }

    @Test
    fun majorVersionDecidesSupport() {
        // By these cases, major 124 is supported and 123 needs an update. A version name with no
        // numeric major counts as unavailable, as a missing package does.
        assertEquals(WebViewVersionManager.Status.SUPPORTED, statusFor("124.0.6367.82"))
        assertEquals(WebViewVersionManager.Status.UPDATE_REQUIRED, statusFor("123.0.1"))
        assertEquals(WebViewVersionManager.Status.UNAVAILABLE, statusFor("dev"))
        assertEquals(WebViewVersionManager.Status.UNAVAILABLE, statusFor(null))
    }
}
