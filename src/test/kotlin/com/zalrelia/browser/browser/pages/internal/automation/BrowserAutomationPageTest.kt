/*
 * Runs a full script package lifecycle on the automation page inside MainActivity. The rule chain
 * sets the WebView package and resets the automation manager before the activity starts, and
 * resets it again afterwards. A package written to the cache directory is imported through the
 * file picker. It is then enabled, exported through the save picker to a content Uri backed by a
 * local file, imported again, opened in the editor and uninstalled. pick answers the picker that
 * was last launched. waitFor polls in real time because the package IO does not follow the Compose
 * test clock. A tall screen of 411 by 2000 dp is configured, and the test clicks the page's
 * controls without scrolling to them.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalrelia.browser.MainActivity
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manager.forgetAutomationManager
import com.zalrelia.browser.automation.manager.pbxEntries
import com.zalrelia.browser.automation.manager.writePbx
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.navigation.BrowserRouter
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Script packages on pbx://automation: import from the file picker, enable, export to the save picker, import back, edit, uninstall. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class BrowserAutomationPageTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ShadowWebView.setCurrentWebViewPackage(
                PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.82" }
            )
            // Resetting here runs before createAndroidComposeRule launches MainActivity, because
            // this rule is the outer one.
            forgetAutomationManager()
        }

        override fun after() = forgetAutomationManager()
    }).around(compose)

    /** Answers the picker the page just opened with the given file. */
    private fun pick(uri: Uri) {
        // nextStartedActivityForResult takes the pending launch off the queue, so each pick
        // answers exactly one picker launch.
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    // The IO work runs on real time, not on the test clock, so the wait is in real time.
    private fun waitFor(condition: () -> Boolean) {
        // 200 rounds of 50 ms give a limit of about 10 s of wall time. Each round also moves the
        // Compose clock 50 ms and waits for idle, so that results posted back to the UI get
        // applied.
        repeat(200) {
            if (condition()) return
            Thread.sleep(50)
            compose.mainClock.advanceTimeBy(50)
            compose.waitForIdle()
        }
        throw AssertionError("Condition not met in 10 s")
    }

    @Test
    fun importEnableExportReimportEditAndUninstall() {
        val cache = compose.activity.cacheDir
        val demo = writePbx(File(cache, "demo.pbx"), pbxEntries("demo_script"))
        // The manager is initialized before the page is opened so that the page sees the
        // installed-script state.
        runBlocking { AutomationManager.initialize(compose.activity.applicationContext) }
        waitFor { BrowserManager.getActiveTab() != null }
        val tab = BrowserManager.getActiveTab()!!
        compose.runOnUiThread { BrowserRouter.navigate(tab.id, "pbx://automation") }
        waitFor { compose.onAllNodes(hasText("Import Script")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Import Script").performClick()
        pick(Uri.fromFile(demo))
        waitFor { compose.onAllNodes(hasText("Demo demo_script")).fetchSemanticsNodes().isNotEmpty() }
        // The freshly imported package carries the IMPORTED label on its row.
        compose.onNodeWithText("IMPORTED").assertExists()

        // The row's toggle is assumed to be the only toggleable node on the page.
        compose.onNode(isToggleable()).performClick()
        waitFor { AutomationManager.enabledScript.value?.id == "demo_script" }

        // The save picker hands back a document Uri; its bytes land in a file here.
        val exported = File(cache, "saved.pbx")
        val document = Uri.parse("content://documents/saved.pbx")
        // Writes the page makes to this content Uri go into saved.pbx in the cache directory.
        shadowOf(compose.activity.contentResolver).registerOutputStreamSupplier(document) { exported.outputStream() }
        compose.onNodeWithContentDescription("Export").performClick()
        // The package is built off the main thread before the save picker opens.
        waitFor { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        pick(document)
        // The toast count adds up over the whole test, so each step waits for one more toast than
        // the step before.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("PBX package exported successfully.", ShadowToast.getTextOfLatestToast())
        // The exported file must be a zip that contains both script.json and a scripts/ directory
        // entry.
        assertTrue(ZipFile(exported).use { zip -> zip.getEntry("script.json") != null && zip.getEntry("scripts/") != null })

        compose.onNodeWithText("Import Script").performClick()
        pick(Uri.fromFile(exported))
        waitFor { ShadowToast.shownToastCount() == 3 }
        assertEquals("Automation imported successfully.", ShadowToast.getTextOfLatestToast())
        // Importing the same script id again leaves one database row and keeps it enabled.
        assertEquals(1, runBlocking { AutomationDatabaseProvider.dao(compose.activity).count() })
        assertEquals("demo_script", AutomationManager.enabledScript.value?.id)

        compose.onNodeWithContentDescription("Edit").performClick()
        assertEquals("pbx://script-editor?id=demo_script", tab.url)
        compose.runOnUiThread { BrowserRouter.navigate(tab.id, "pbx://automation") }

        // Uninstall first asks for confirmation in a dialog; the second click, on the text
        // "Uninstall", confirms it.
        compose.onNodeWithContentDescription("Uninstall").performClick()
        compose.onNodeWithText("Uninstall automation").assertExists()
        compose.onNodeWithText("Uninstall").performClick()
        waitFor { compose.onAllNodes(hasText("No automations installed")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(AutomationManager.installedScripts.value.isEmpty())
    }
}
