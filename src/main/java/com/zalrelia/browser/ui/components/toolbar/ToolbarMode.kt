/*
 * Lists the toolbar's two display modes: normal navigation or editing.
 */
package com.zalrelia.browser.ui.components.toolbar

enum class ToolbarMode {
    NORMAL,
    EDITING,
}
