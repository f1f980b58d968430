/*
 * Runs an on-device diagnostic pass over the browser automation layer and reports every outcome
 * through Logcat under one tag. run executes the parser checks first, then looks up the active
 * tab. Only when a tab exists does it launch a main-thread coroutine that hands the context and
 * tab to the script runtime test, with banner lines before and after it. Anything that test throws
 * is caught, logged with its stack trace and reported through stop, which ends the coroutine
 * before the finished banner. The private helpers each make one Automation call, log its result
 * through logResult and turn that result into a pass or fail flag.
 */
package com.zalrelia.browser.automation.test

import android.content.Context
import android.util.Log

import com.zalrelia.browser.automation.Automation
import com.zalrelia.browser.automation.actions.interaction.ClearAction
import com.zalrelia.browser.automation.actions.interaction.DoubleClickAction
import com.zalrelia.browser.automation.actions.interaction.DragAction
import com.zalrelia.browser.automation.actions.interaction.FocusAction
import com.zalrelia.browser.automation.actions.interaction.HoverAction
import com.zalrelia.browser.automation.actions.interaction.KeyPressAction
import com.zalrelia.browser.automation.actions.interaction.KeyboardTypeAction
import com.zalrelia.browser.automation.actions.interaction.LongPressAction
import com.zalrelia.browser.automation.actions.interaction.RightClickAction
import com.zalrelia.browser.automation.actions.interaction.ScrollAction
import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.browser.BrowserManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the automation diagnostics against the active browser tab and logs the results.
 */
object AutomationTest {

    /**
     * Page the navigation helper loads. The interaction helpers below then target the textarea
     * named q through a CSS attribute selector.
     */
    private const val GOOGLE_URL = "https://www.google.com"

    private const val SELECT_TEST_URL =
        "https://www.w3schools.com/tags/tryit.asp?filename=tryhtml_select"

    /**
     * One shared Logcat tag, so filtering on it collects every line from these diagnostics,
     * including those written by stop.
     */
    private const val TAG = "PBX-AUTOMATION-TEST"

    /**
     * Entry point for automated runtime.
     */
    fun run(context: Context) {
        // Run parser test first
        AutomationParserTest.run()
        
        // The parser checks above do not depend on a tab, so they still run when this lookup fails
        // and the method returns early.
        val tab = BrowserManager.getActiveTab()

        if (tab == null) {
            // Without a tab nothing is launched: neither banner is printed and stop is not called,
            // so this line is the only sign the runtime test was skipped.
            Log.e(TAG, "No active browser tab.")
            return
        }

        // A new scope on the main dispatcher is created on every call. run returns as soon as the
        // coroutine is launched, so the runtime test completes after run has already returned.
        CoroutineScope(Dispatchers.Main).launch {
            Log.d(TAG, "========================================")
            Log.d(TAG, "PBX SCRIPT RUNTIME TEST")
            Log.d(TAG, "========================================")

            // Execute script runtime diagnostics
            try {
                // The catch takes any Throwable, not only Exception, so an Error raised inside the
                // runtime test is also logged and reported through stop.
                ScriptRuntimeTest.run(context, tab)
            } catch (e: Throwable) {
                Log.e(TAG, "Script runtime test failed.", e)
                stop("Script runtime test failed.")
                // Leaving the launch lambda here skips the finished banner. A log that contains
                // SCRIPT RUNTIME TEST FINISHED therefore means the runtime test returned normally.
                return@launch
            }

            Log.d(TAG, "========================================")
            Log.d(TAG, "SCRIPT RUNTIME TEST FINISHED")
            Log.d(TAG, "========================================")
        }
    }

    private suspend fun testNavigation(
        automation: Automation
    ): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 1: Navigation")

        val result = automation.navigate(GOOGLE_URL)
        logResult("Navigation", result)

        // Only Success counts as a pass; Failure and Running both give false.
        return result is AutomationResult.Success
    }

    private suspend fun testClick(
        automation: Automation
    ): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 2: Click")

        // textarea[name='q'] matches a textarea element whose name attribute is q. The later
        // helpers reuse this selector, so they all act on the same element.
        val result = automation.click("textarea[name='q']")
        logResult("Click", result)

        return result is AutomationResult.Success
    }

    private suspend fun testType(
        automation: Automation
    ): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 3: Type")

        val result = automation.type("textarea[name='q']", "PBX Browser")
        logResult("Type", result)

        return result is AutomationResult.Success
    }

    private suspend fun testClear(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 4: Clear")
        val result = automation.execute(ClearAction("textarea[name='q']"))
        logResult("Clear", result)
        return result is AutomationResult.Success
    }

    private suspend fun testFocus(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 5: Focus")
        val result = automation.execute(FocusAction("textarea[name='q']"))
        logResult("Focus", result)
        return result is AutomationResult.Success
    }

    private suspend fun testKeyboardType(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 6: Keyboard Type")
        // Only text is supplied and no selector, unlike the type helper, which names its target
        // element.
        val result = automation.execute(KeyboardTypeAction("PBX Browser"))
        logResult("Keyboard Type", result)
        return result is AutomationResult.Success
    }

    private suspend fun testKeyPress(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 7: Key Press")
        // The key is given as the string TAB, and KeyPressAction decides how that name maps to a
        // key.
        val result = automation.execute(KeyPressAction("TAB"))
        logResult("Key Press", result)
        return result is AutomationResult.Success
    }

    private suspend fun testScroll(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 8: Scroll")
        // Only y is passed, as a named argument, so the action's other parameters keep their
        // defaults.
        val result = automation.execute(ScrollAction(y = 600))
        logResult("Scroll", result)
        return result is AutomationResult.Success
    }

    private suspend fun testDoubleClick(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 9: Double Click")
        val result = automation.execute(DoubleClickAction("textarea[name='q']"))
        logResult("Double Click", result)
        return result is AutomationResult.Success
    }

    private suspend fun testLongPress(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 10: Long Press")
        val result = automation.execute(LongPressAction("textarea[name='q']", 1000L))
        logResult("Long Press", result)
        return result is AutomationResult.Success
    }

    private suspend fun testRightClick(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 11: Right Click")
        val result = automation.execute(RightClickAction("textarea[name='q']"))
        logResult("Right Click", result)
        return result is AutomationResult.Success
    }

    private suspend fun testHover(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 12: Hover")
        val result = automation.execute(HoverAction("textarea[name='q']"))
        logResult("Hover", result)
        return result is AutomationResult.Success
    }

    private suspend fun testDrag(automation: Automation): Boolean {
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "TEST 13: Drag")
        val result = automation.execute(DragAction("textarea[name='q']", "body", 500, 20))
        logResult("Drag", result)
        return result is AutomationResult.Success
    }

    /**
     * It only writes four error-level lines and cancels nothing, so any work still running
     * continues after it is called.
     */
    fun stop(message: String) {
        Log.e(TAG, "========================================")
        Log.e(TAG, "INTERACTION TEST STOPPED")
        Log.e(TAG, message)
        Log.e(TAG, "========================================")
    }

    private fun logResult(
        testName: String,
        result: AutomationResult
    ) {
        when (result) {
            is AutomationResult.Success -> {
                Log.d(TAG, "$testName → SUCCESS")
            }
            is AutomationResult.Failure -> {
                // Passing result.cause as the throwable makes Logcat print its stack trace under
                // the failure message.
                Log.e(TAG, "$testName → FAILED: ${result.message}", result.cause)
            }
            // Running is matched as a value without is, while Success and Failure are matched by
            // type.
            AutomationResult.Running -> {
                Log.d(TAG, "$testName → RUNNING")
            }
        }
    }
}
