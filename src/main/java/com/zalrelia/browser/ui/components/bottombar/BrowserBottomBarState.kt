/*
 * Bottom bar snapshot whose defaults give a shown bar, no selection, collapsed automation in IDLE,
 * and no script name.
 */
package com.zalrelia.browser.ui.components.bottombar

data class BrowserBottomBarState(
    val visible: Boolean = true,
    val userVisible: Boolean = true,
    val selectedItem: BrowserBottomBarItem? = null,
    val automationExpanded: Boolean = false,
    val automationState: BrowserAutomationState = BrowserAutomationState.IDLE,
    val automationScriptName: String? = null
)
