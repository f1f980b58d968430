/*
 * Holds one immutable snapshot of the profile screen. The controller replaces it through copy on
 * every update. The defaults describe the state before the first update: unauthenticated default,
 * no session, identity or tab, runtime unavailable and zero tabs.
 */
package com.zalrelia.browser.browser.pages.internal.pbxprofile

import com.zalrelia.browser.browser.accountsession.AccountAuthenticationState
import com.zalrelia.browser.browser.accountsession.AccountSession
import com.zalrelia.browser.browser.devicesession.DeviceIdentity

data class PBXProfileState(

    val authentication:
    AccountAuthenticationState =
        AccountAuthenticationState(),

    val accountSession:
    AccountSession? =
        null,

    val deviceIdentity:
    DeviceIdentity? =
        null,

    val runtimeAvailable:
    Boolean =
        false,

    val activeTabId:
    String? =
        null,

    val currentUrl:
    String? =
        null,

    val pageTitle:
    String? =
        null,

    val totalTabs:
    Int =
        0,

    val lastUpdatedAt:
    Long =
        0L
)
