/*
 * Checks that the ad slots on a blank page show the markup served by the ads endpoint, and that
 * they go away once that endpoint answers with a disabled or malformed config. A JUnit rule starts
 * the local AdsStub server and points the browser at it through a system property before
 * MainActivity launches. shownAds reads the markup the on-screen WebViews were given. waitFor
 * idles the main looper in 50 ms steps, so that the page's work can make progress. newTabAnswered
 * changes the answer mode, opens a second tab and waits until that tab's request has been
 * answered.
 */
package com.zalrelia.browser.browser.ads

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zalrelia.browser.MainActivity
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.stubs.AdsStub
import com.zalrelia.browser.stubs.StubServer
import com.zalrelia.browser.stubs.registerAds
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class BrowserAdsTest {
    private val stub = StubServer()
    private lateinit var ads: AdsStub

    /**
     * Runs before the activity starts: it starts the server, registers the ads handler and keeps
     * the returned AdsStub, and sets the ads URL property to baseUrl plus AdsStub.PATH. after()
     * clears the property before stopping the server.
     */
    private val servers = object : ExternalResource() {
        override fun before() {
            ads = registerAds(stub.start())
            System.setProperty("pbx.ads.url", stub.baseUrl + AdsStub.PATH)
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.82" })
        }

        override fun after() {
            System.clearProperty("pbx.ads.url")
            stub.stop()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * servers is the outer rule, so the property is set before MainActivity reads it and the
     * server outlives the activity's teardown.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    /** The markup loaded into the ad WebViews on screen. */
    private fun shownAds(): List<String> {
        // Walks the view tree depth first in child order, so the top slot comes before the bottom
        // slot in the result.
        fun webViews(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Only markup loaded through loadDataWithBaseURL that contains "pbx-ad-" counts; other
        // WebViews, such as the page itself, drop out here.
        return webViews(compose.activity.window.decorView)
            .mapNotNull { shadowOf(it).lastLoadDataWithBaseURL?.data }
            .filter { it.contains("pbx-ad-") }
    }

    // The test runs on the main thread, so the page's coroutines and frames run only as it idles.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    /** Opens a new about:blank tab after the stand-in is switched to [mode] and waits for its fetch. */
    private fun newTabAnswered(mode: AdsStub.Mode) {
        ads.mode = mode
        compose.runOnUiThread { BrowserManager.switchTab(BrowserManager.newTab().id) }
        // Two requests means the first tab's fetch at launch plus this tab's fetch, and the
        // disabled flag shows that the second answer has been applied.
        waitFor { ads.requests.size == 2 && !BrowserAdsManager.config.enabled }
        compose.waitForIdle()
    }

    @Test
    fun aboutBlankShowsTheServedTopAndBottomSlotsAndNoneWhenDisabled() {
        waitFor { shownAds().size == 2 }
        val query = ads.requests.first()
        // Both slots are built from the query of the first request, so the markup must echo that
        // exact query.
        assertEquals(listOf(AdsStub.slotHtml("top", query), AdsStub.slotHtml("bottom", query)), shownAds())

        newTabAnswered(AdsStub.Mode.DISABLED)
        assertEquals(emptyList<String>(), shownAds())
    }

    @Test
    fun malformedAdsAnswerShowsNoAds() {
        waitFor { shownAds().size == 2 }
        newTabAnswered(AdsStub.Mode.MALFORMED)
        assertEquals(emptyList<String>(), shownAds())
    }
}
