/*
 * Puts an optional login step in front of running a parsed script. start either runs the script at
 * once or stores it in a single pendingScript slot and returns LoginRequired with the URLs and
 * developer details to show. The caller then calls login and afterwards resumeAfterLogin, which
 * runs the stored script once and empties the slot. Any run, whether started directly or resumed,
 * goes through executeScript, which reports the outcome as Completed. The remaining methods
 * forward to ScriptAuthenticationManager.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.engine.AutomationResult
import com.zalrelia.browser.automation.parser.ScriptDefinition
import java.io.FileNotFoundException
import kotlinx.coroutines.CancellationException

class ScriptExecutionController(
    private val commandReader: CommandReader,
    private val authenticationManager: ScriptAuthenticationManager,
    private val scriptName: String
) {
    // Script held back until the user has logged in
    private var pendingScript: ScriptDefinition? = null

    /**
     * The possible outcomes of start and resumeAfterLogin; Failure is used only when there is no
     * pending script to resume.
     */
    sealed class ExecutionStartResult {
        data class LoginRequired(
            val loginUrl: String?,
            val signupUrl: String?,
            val developerName: String?,
            val companyName: String?,
            val website: String?
        ) : ExecutionStartResult()

        data class Completed(val result: AutomationResult) : ExecutionStartResult()
        data class Failure(val message: String) : ExecutionStartResult()
    }

    sealed class LoginResult {
        data class Success(val email: String?) : LoginResult()
        data class Failure(
            val message: String,
            val statusCode: Int? = null,
            val response: String? = null,
            val cause: Throwable? = null
        ) : LoginResult()
    }

    /**
     * Decision table: if login is not required, or it is required and the user is authenticated,
     * the script runs now and any pending script is dropped. Only the case where login is required
     * but the user is not authenticated stores the script and returns LoginRequired.
     */
    suspend fun start(script: ScriptDefinition): ExecutionStartResult {
        return if (authenticationManager.isLoginRequired) {
            if (authenticationManager.isAuthenticated) {
                pendingScript = null
                executeScript(script)
            } else {
                // A later unauthenticated start overwrites whatever script was pending before, so
                // only the most recent one is kept.
                pendingScript = script
                ExecutionStartResult.LoginRequired(
                    loginUrl = authenticationManager.loginUrl,
                    signupUrl = authenticationManager.signupUrl,
                    developerName = authenticationManager.getDeveloperName(),
                    companyName = authenticationManager.getCompanyName(),
                    website = authenticationManager.getDeveloperWebsite()
                )
            }
        } else {
            pendingScript = null
            executeScript(script)
        }
    }

    /**
     * Authentication is checked again here, so calling this before a successful login returns
     * LoginRequired once more and leaves the pending script in place.
     */
    suspend fun resumeAfterLogin(): ExecutionStartResult {
        if (!authenticationManager.isAuthenticated) {
            return ExecutionStartResult.LoginRequired(
                loginUrl = authenticationManager.loginUrl,
                signupUrl = authenticationManager.signupUrl,
                developerName = authenticationManager.getDeveloperName(),
                companyName = authenticationManager.getCompanyName(),
                website = authenticationManager.getDeveloperWebsite()
            )
        }

        // Nothing is pending after cancelPendingLogin, after an earlier resume, or when start ran
        // the script directly.
        val script = pendingScript
            ?: return ExecutionStartResult.Failure("No pending automation script.")

        // The slot is emptied before execution, so a second resumeAfterLogin returns Failure
        // instead of running the same script twice.
        pendingScript = null
        return executeScript(script)
    }

    fun cancelPendingLogin() {
        pendingScript = null
    }

    fun hasPendingScript(): Boolean = pendingScript != null

    fun getLoginUrl(): String? = authenticationManager.loginUrl

    fun getSignupUrl(): String? = authenticationManager.signupUrl

    fun getDeveloperName(): String? = authenticationManager.getDeveloperName()

    fun getCompanyName(): String? = authenticationManager.getCompanyName()

    fun getDeveloperWebsite(): String? = authenticationManager.getDeveloperWebsite()

    fun getLoginEmail(): String? = authenticationManager.loginEmail

    @Throws(FileNotFoundException::class)
    suspend fun login(email: String, password: String): LoginResult {
        return when (val result = authenticationManager.login(email, password)) {
            is ScriptAuthenticationManager.AuthenticationResult.Success -> {
                LoginResult.Success(email = result.email)
            }

            is ScriptAuthenticationManager.AuthenticationResult.Failure -> {
                LoginResult.Failure(
                    message = result.message,
                    statusCode = result.statusCode,
                    response = result.response,
                    cause = result.cause
                )
            }
        }
    }

    fun logout() {
        // The pending script is not cleared here, so it stays queued until a later login and
        // resume, or until cancelPendingLogin.
        authenticationManager.logout()
    }

    fun isAuthenticated(): Boolean = authenticationManager.isAuthenticated

    /**
     * Exceptions from the command reader are folded into AutomationResult.Failure, so callers get
     * Completed with a failure result rather than a throw; cancellation is rethrown.
     */
    private suspend fun executeScript(scriptDefinition: ScriptDefinition): ExecutionStartResult {
        val result = runCatching {
            commandReader.execute(scriptDefinition, scriptName)
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            AutomationResult.Failure(
                message = throwable.message ?: "Script execution failed.",
                cause = throwable
            )
        }

        return ExecutionStartResult.Completed(result)
    }
}
