/*
 * Lists the steps of the account sign-in flow, starting at IDLE.
 */
package com.zalrelia.browser.browser.accountsession

enum class AccountAuthenticationMode {
    IDLE,
    AUTOMATIC_LOGIN,
    ACCOUNT_SELECTION,
    ACCOUNT_CONFIRMATION,
    MANUAL_LOGIN,
    AUTHENTICATED
}
