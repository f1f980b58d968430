/*
 * Holds one immutable snapshot of the script login screen: script and developer details, the typed
 * email, and loading, message and authentication flags.
 */
package com.zalrelia.browser.ui.automationlogin

data class ScriptLoginState(
    val scriptName: String = "",
    val developerName: String? = null,
    val companyName: String? = null,
    val website: String? = null,
    val signupAvailable: Boolean = false,
    val email: String = "",
    val isLoading: Boolean = false,
    val responseMessage: String? = null,
    val isAuthenticated: Boolean = false,
)
