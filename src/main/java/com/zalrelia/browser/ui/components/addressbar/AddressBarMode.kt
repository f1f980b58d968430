/*
 * Display modes; AddressBar renders a different composable for each value.
 */
package com.zalrelia.browser.ui.components.addressbar

enum class AddressBarMode {
    IDLE,
    TYPING,
    LOADING,
    SECURE
}
