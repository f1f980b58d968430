/*
 * Actions the bottom bar can report: a module tap carrying the tapped item, a visibility toggle,
 * and five automation controls with no data.
 */
package com.zalrelia.browser.ui.components.bottombar

sealed interface BrowserBottomBarEvent {
    data class ModuleClicked(val item: BrowserBottomBarItem) : BrowserBottomBarEvent
    data object ToggleVisibility : BrowserBottomBarEvent
    data object AutomationStart : BrowserBottomBarEvent
    data object AutomationStop : BrowserBottomBarEvent
    data object AutomationScript : BrowserBottomBarEvent
    data object AutomationSettings : BrowserBottomBarEvent
    data object AutomationBack : BrowserBottomBarEvent
}
