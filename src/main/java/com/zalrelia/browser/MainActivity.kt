/*
 * Starts the activity by installing the splash screen before super.onCreate, registering the
 * window with AutomationManager, initializing BrowserManager and launching AutomationManager setup
 * in lifecycleScope. The content shows PBXSplashScreen until onFinished clears a remembered flag,
 * then PBXApp. onDestroy unregisters the window and shuts down BrowserManager before calling
 * super.
 */
package com.zalrelia.browser

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.ui.splash.PBXSplashScreen
import com.zalrelia.browser.ui.theme.PBXBrowserTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Register this Window with the automation manager.
        AutomationManager.registerScreenWindow(window)

        BrowserManager.initialize(this)
        // Running in lifecycleScope means this setup is cancelled if the activity is destroyed
        // before it finishes.
        lifecycleScope.launch {
            AutomationManager.initialize(applicationContext)
        }
        enableEdgeToEdge()
        setContent {
            PBXBrowserTheme {
                // The flag is held with remember rather than saved state, so the splash shows
                // again whenever the activity is recreated, for example on rotation.
                var showSplash by remember { mutableStateOf(true) }
                if (showSplash) {
                    PBXSplashScreen(onFinished = { showSplash = false })
                } else {
                    PBXApp()
                }
            }
        }
    }

    override fun onDestroy() {
        AutomationManager.unregisterScreenWindow()
        BrowserManager.shutdown()
        super.onDestroy()
    }
}
