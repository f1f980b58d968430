package com.zalrelia.browser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.zalrelia.browser.stubs.AccountStubs
import com.zalrelia.browser.stubs.AdsStub
import com.zalrelia.browser.stubs.StubServer
import com.zalrelia.browser.stubs.UpdateStub
import com.zalrelia.browser.stubs.WebStorageStubs
import com.zalrelia.browser.stubs.registerAds
import com.zalrelia.browser.stubs.registerUpdates
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs MainActivity under Robolectric with the stand-in server up, the
 * service settings pointed at it and the web storage stand-in in place, passes the splash, prints
 * the text on the screen and writes a screenshot to target/start.png. Excluded from the default
 * test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No wider than the platform's preferred dialog width: see the README on dialogs under Robolectric.
@Config(qualifiers = "w320dp-h891dp-xhdpi", shadows = [WebStorageStubs::class])
class StartApp {
    /**
     * An empty rule, because startBrowser launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = StubServer()
        // Routes are registered before stub.start() so they exist by the time the app first calls
        // out.
        AccountStubs(listOf(AccountStubs.Account("acc-1", "PBX Demo", "demo@pbx.example", "+10000000000", "demo-password")))
            .register(stub)
        registerAds(stub)
        // The update routes keep their own handle, which is stopped separately in the finally
        // block.
        val updates = registerUpdates(stub, latestVersion = "1.0.0", minimumVersion = "1.0.0", apk = ByteArray(0))
        stub.start()
        // These properties are set before startBrowser so the app reads the server's URLs when it
        // launches.
        System.setProperty("pbx.accounts.url", stub.baseUrl)
        System.setProperty("pbx.devices.url", stub.baseUrl)
        System.setProperty("pbx.updates.url", stub.baseUrl + UpdateStub.CHECK_PATH)
        System.setProperty("pbx.ads.url", stub.baseUrl + AdsStub.PATH)
        System.setProperty("pbx.marketplace.url", stub.baseUrl + "/marketplace.html")

        try {
            rule.startBrowser().use { scenario ->
                // Lets the stand-in's answers (device session, ads, update check) reach the screen.
                Thread.sleep(2_000)
                rule.waitForIdle()

                // useUnmergedTree lists text from nodes that would otherwise merge into a parent
                // such as a button; flatMap is needed because one node can hold several Text
                // entries.
                val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes()
                    .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                println("PBX Browser screen:")
                texts.forEach { println("  $it") }

                // onActivity runs its block on the main thread before returning, so the view is
                // captured in a var and read afterwards.
                var root: View? = null
                scenario.onActivity { root = it.window.decorView }
                val view = root!!
                // Drawing produces real pixels only because the class runs in GraphicsMode NATIVE.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the target folder must
                // already exist or opening the stream fails.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: target/start.png (${view.width}x${view.height})")
            }
        } finally {
            // Both servers are stopped even when launch, the wait or the screenshot throws.
            updates.stop()
            stub.stop()
        }
    }
}
