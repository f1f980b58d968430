/*
 * Checks the callback's code, then its state, and returns an Error for the first one that is null
 * or blank; otherwise it returns a Success carrying both.
 */
package com.zalrelia.browser.browser.account.auth

class PBXAuthCallback {
    fun handle(code: String?, state: String?): Result {
        if (code.isNullOrBlank()) return Result.Error("Missing authorization code.")
        if (state.isNullOrBlank()) return Result.Error("Missing authentication state.")
        return Result.Success(code, state)
    }

    sealed class Result {
        data class Success(val code: String, val state: String): Result()
        data class Error(val message: String): Result()
    }
}
