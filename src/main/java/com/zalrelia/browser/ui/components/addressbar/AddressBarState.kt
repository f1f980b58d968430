/*
 * Immutable text and mode; the defaults give an empty bar in IDLE mode.
 */
package com.zalrelia.browser.ui.components.addressbar

data class AddressBarState(
    val text: String = "",
    val mode: AddressBarMode = AddressBarMode.IDLE,
)
