package com.zalrelia.browser.automation.manifest

import java.net.URI

data class LoginConfig(

    /**
     * Indicates whether the script requires authentication.
     */
    val enabled: Boolean,

    /**
     * URL used to login if the script is enabled.
     */
    val loginUrl: String? = null,

    /**
     * URL used to signup if the script is enabled.
     */
    val signupUrl: String? = null

) {

    /**
     * Validate login configuration.
     *
     * Rules:
     * - If login is disabled, URLs may be null.
     * - If login is enabled, both URLs must be present and not blank.
     */
    fun validate() {

        // With login disabled, any URL values present are kept but never checked.
        if (!enabled) return

        require(!loginUrl.isNullOrBlank()) {
            "Login URL is required when login is enabled."
        }

        // Both URLs are checked only for blankness, not for being parseable URLs.
        require(!signupUrl.isNullOrBlank()) {
            "Signup URL is required when login is enabled."
        }
    }

    /**
     * Returns the host portion of [loginUrl], if available.
     */
    fun getLoginHost(): String? {

        // Trimmed first so surrounding whitespace does not make URI parsing fail.
        val value = loginUrl?.trim()

        if (value.isNullOrEmpty()) {
            return null
        }

        return try {
            // Host is null for URLs without an authority, e.g. "github.com/login" with no scheme
            // yields null, not "github.com".
            URI(value).host
        } catch (_: Throwable) {
            null
        }
    }
}
