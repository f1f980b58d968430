/*
 * Runs the app's built-in diagnostics against the shipped assets and checks the log lines they
 * write, then installs the built-in automation. The manager is initialized and a tab is opened
 * before the diagnostics start. The test polls up to 20 seconds for the finished log line, moving
 * the main looper's clock 50 ms at a time. Then it expects exactly five parser successes, no
 * failures and a completed runtime. It also checks that the built-in script installs with login
 * enabled, and uninstalls that script afterwards.
 */
package com.zalrelia.browser.automation.test

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.test.automation.BuiltInAutomationInstaller
import com.zalrelia.browser.browser.BrowserManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AutomationDiagnosticsTest {

    @Test
    fun diagnosticsRunOnTheShippedAssets() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        runBlocking { AutomationManager.initialize(context) }
        BrowserManager.getTabManager().newTab()

        AutomationTest.run(context)
        val deadline = System.currentTimeMillis() + 20_000
        while (ShadowLog.getLogsForTag("PBX-AUTOMATION-TEST").none { it.msg == "SCRIPT RUNTIME TEST FINISHED" }) {
            check(System.currentTimeMillis() < deadline) { "diagnostics did not finish" }
            // idleFor advances the looper clock, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }

        val parser = ShadowLog.getLogsForTag("PBX-PARSER-TEST").map { it.msg }
        assertEquals(5, parser.count { it.endsWith("SUCCESS") })
        assertTrue(parser.none { it.contains("FAILED") })
        val runtime = ShadowLog.getLogsForTag("PBX-SCRIPT-RUNTIME-TEST").map { it.msg }
        assertTrue(runtime.toString(), "State = COMPLETED" in runtime)

        assertTrue(runBlocking { BuiltInAutomationInstaller.install(context) })
        assertTrue(AutomationManager.installedScripts.value.any { it.id == "pbx_sec_test_script" && it.loginEnabled })
        // The script is removed so later tests do not find it installed.
        runBlocking { AutomationManager.uninstall("pbx_sec_test_script") }
    }
}
