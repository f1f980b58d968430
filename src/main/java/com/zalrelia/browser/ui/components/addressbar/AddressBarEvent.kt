/*
 * Actions sent up through onEvent; only TextChanged carries data, the others are singletons.
 */
package com.zalrelia.browser.ui.components.addressbar

sealed interface AddressBarEvent {
    data class TextChanged(val text: String) : AddressBarEvent
    data object StartEditing : AddressBarEvent
    data object CancelEditing : AddressBarEvent
    data object Clear : AddressBarEvent
    data object Go : AddressBarEvent
}
