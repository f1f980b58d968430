/*
 * Dims a window and keeps its screen on while an automation mode is active, then puts back the
 * brightness it had before. Enable and disable calls are moved onto the main thread, so the mode
 * flag and the saved brightness are only changed there. Enable saves the current brightness before
 * lowering it. Disable restores that saved value, clears keep-screen-on and resets the state in a
 * finally block. A repeated enable or disable call does nothing because of the flag check.
 */
package com.zalrelia.browser.automation.devicecontrol

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Window
import android.view.WindowManager

class AutomationScreenController(private val window: Window) {
    
    private var automationModeEnabled: Boolean = false
    /**
     * Null means no brightness is saved; enable fills it, while disable and a failed enable clear
     * it.
     */
    private var previousBrightness: Float? = null
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    
    fun enableAutomationMode() {
        runOnMainThread {
            if (automationModeEnabled) {
                Log.d(TAG, "enableAutomationMode ignored: already enabled")
                return@runOnMainThread
            }
            
            try {
                // This may be negative, the platform's "no override" value, which
                // normalizeBrightness maps back to BRIGHTNESS_OVERRIDE_NONE on restore.
                val currentBrightness = window.attributes.screenBrightness
                previousBrightness = currentBrightness
            
                Log.d(TAG, "Previous window brightness = $currentBrightness")
            
                setWindowBrightnessInternal(AUTOMATION_BRIGHTNESS)
                Log.d(TAG, "Automation brightness requested = $AUTOMATION_BRIGHTNESS")
            
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                Log.d(TAG, "FLAG_KEEP_SCREEN_ON enabled")
            
                automationModeEnabled = true
                Log.d(TAG, "Automation screen mode ENABLED")
            } catch (throwable: Throwable) {
                Log.e(TAG, "Failed to enable automation screen mode", throwable)
                previousBrightness = null
                automationModeEnabled = false
            }
        }
    }
    
    fun disableAutomationMode() {
        runOnMainThread {
            if (!automationModeEnabled) {
                Log.d(TAG, "disableAutomationMode ignored: not enabled")
                return@runOnMainThread
            }
            
            try {
                val targetBrightness = previousBrightness
                Log.d(TAG, "Restoring window brightness = $targetBrightness")
            
                if (targetBrightness != null) {
                    setWindowBrightnessInternal(targetBrightness)
                }
            
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                Log.d(TAG, "FLAG_KEEP_SCREEN_ON disabled")
            } catch (throwable: Throwable) {
                Log.e(TAG, "Failed to disable automation screen mode", throwable)
            } finally {
                previousBrightness = null
                automationModeEnabled = false
                Log.d(TAG, "Automation screen mode DISABLED")
            }
        }
    }
    
    // Negative values mean "no override" (system brightness); others are clamped to 0..1.
    private fun normalizeBrightness(brightness: Float): Float {
        return when {
            // Example: -1f gives BRIGHTNESS_OVERRIDE_NONE, 1.5f is clamped to 1f and 0.1f stays
            // 0.1f.
            brightness < 0f -> WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            else -> brightness.coerceIn(0f, 1f)
        }
    }
    
    private fun setWindowBrightnessInternal(brightness: Float) {
        val normalizedBrightness = normalizeBrightness(brightness)
        val layoutParams = window.attributes
        
        Log.d(TAG, "Setting window brightness = $normalizedBrightness")
        layoutParams.screenBrightness = normalizedBrightness
        // Assigning the attributes back makes the window apply the changed params; changing the
        // returned object alone does not notify the window.
        window.attributes = layoutParams
        
        val verifyAttributes = window.attributes
        Log.d(TAG, "Window brightness after set = ${verifyAttributes.screenBrightness}")
    }
    
    private fun runOnMainThread(block: () -> Unit) {
        // Runs inline on the main looper, so the change is applied before the call returns; from
        // any other thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
    
    /**
     * Read without moving to the main thread, so from another thread it may not yet reflect a
     * queued call.
     */
    fun isAutomationModeEnabled(): Boolean = automationModeEnabled
    
    companion object {
        private const val TAG = "PBX_SCREEN_CONTROL"
        private const val AUTOMATION_BRIGHTNESS = 0.10f
    }
}
