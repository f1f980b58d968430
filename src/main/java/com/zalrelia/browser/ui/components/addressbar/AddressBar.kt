/*
 * Renders an address bar whose layout follows the state's mode, giving every variant the same
 * modifier, state and event callback.
 */
package com.zalrelia.browser.ui.components.addressbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AddressBar(modifier: Modifier = Modifier, state: AddressBarState, onEvent: (AddressBarEvent) -> Unit) {
    // Covers all four modes, so a new mode needs a branch here.
    when (state.mode) {
        AddressBarMode.IDLE -> IdleAddressBar(modifier, state, onEvent)
        AddressBarMode.TYPING -> EditingAddressBar(modifier, state, onEvent)
        AddressBarMode.LOADING -> LoadingAddressBar(modifier, state, onEvent)
        AddressBarMode.SECURE -> SecureAddressBar(modifier, state, onEvent)
    }
}
