/*
 * Lists the three automation phases; the bottom bar state starts at IDLE.
 */
package com.zalrelia.browser.ui.components.bottombar

enum class BrowserAutomationState {
    IDLE,
    RUNNING,
    STOPPED
}
