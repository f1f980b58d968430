package com.zalrelia.browser

import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.robolectric.shadows.ShadowWebView

/** Reports an Android WebView of this version on Robolectric's WebView, as a device would. */
fun setWebViewVersion(versionName: String) {
    // The package name stays fixed across calls; only versionName changes, which is what the
    // version check compares.
    ShadowWebView.setCurrentWebViewPackage(
        PackageInfo().apply { packageName = "com.google.android.webview"; this.versionName = versionName },
    )
}

/** Starts MainActivity with the given WebView version and waits until the splash has passed. */
fun ComposeTestRule.startBrowser(webViewVersion: String = "124.0.6367.82"): ActivityScenario<MainActivity> {
    setWebViewVersion(webViewVersion)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    // Waits up to 10 seconds for "Loading..." to disappear; if the splash has not passed by then,
    // waitUntil throws and the test fails.
    waitUntil(10_000) { onAllNodesWithText("Loading...").fetchSemanticsNodes().isEmpty() }
    return scenario
}
