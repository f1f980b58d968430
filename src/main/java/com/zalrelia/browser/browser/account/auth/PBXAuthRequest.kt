/*
 * Holds an authorization code, a device ID and a state; service defaults to "browser" when
 * omitted.
 */
package com.zalrelia.browser.browser.account.auth

data class PBXAuthRequest(val code: String, val service: String = "browser", val deviceId: String, val state: String)
