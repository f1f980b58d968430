/*
 * Lists the next sign-in step that a result or state points to.
 */
package com.zalrelia.browser.browser.accountsession

enum class AccountSessionDecision {
    NONE,

    AUTO_LOGIN,

    ACCOUNT_SELECTION,

    ACCOUNT_CONFIRMATION,

    MANUAL_LOGIN,

    AUTHENTICATED
}
