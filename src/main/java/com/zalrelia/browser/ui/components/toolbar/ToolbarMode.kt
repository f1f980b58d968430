package com.zalrelia.browser.ui.components.toolbar

/**
 * Normal shows the navigation buttons; editing is a separate toolbar layout.
 */
internal enum class ToolbarMode {
    NORMAL,
    EDITING,
}
