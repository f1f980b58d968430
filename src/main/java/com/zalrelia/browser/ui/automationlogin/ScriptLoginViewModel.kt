/*
 * Runs a script login screen by keeping a ScriptLoginState in a state flow and swapping in a
 * changed copy on each action. initialize should run first, because it fills in the script and
 * developer details from the controller. login checks the input and sets isLoading. It then calls
 * the controller in viewModelScope and turns success, failure or a thrown error into new state,
 * and success also fires onLoginSuccess. While isLoading is true, login, createAccount and back do
 * nothing.
 */
package com.zalrelia.browser.ui.automationlogin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrelia.browser.automation.runtime.ScriptExecutionController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ScriptLoginViewModel(
    private val controller: ScriptExecutionController,
    private val scriptName: String,
    private val onOpenSignup: (String) -> Unit,
    private val onLoginSuccess: () -> Unit,
    private val onBack: () -> Unit,
) : ViewModel() {
    private val _state = MutableStateFlow(ScriptLoginState())
    val state: StateFlow<ScriptLoginState> = _state.asStateFlow()

    fun initialize() {
        // Copies the script's name and the controller's details into state.
        _state.value = _state.value.copy(
            scriptName = scriptName,
            developerName = controller.getDeveloperName(),
            companyName = controller.getCompanyName(),
            website = controller.getDeveloperWebsite(),
            signupAvailable = !controller.getSignupUrl().orEmpty().isNullOrBlank(),
            email = controller.getLoginEmail().orEmpty(),
        )
    }

    fun updateEmail(email: String) {
        // Clears any earlier message, so an old error does not stay on screen while the user edits
        // the email.
        _state.value = _state.value.copy(email = email, responseMessage = null)
    }

    fun login(email: String, password: String) {
        if (_state.value.isLoading) return
        val normalizedEmail = email.trim()
        if (normalizedEmail.isBlank()) {
            _state.value = _state.value.copy(responseMessage = "Email is required.")
            return
        }
        if (password.isEmpty()) {
            _state.value = _state.value.copy(responseMessage = "Password is required.")
            return
        }

        // Setting isLoading before the launch blocks repeated taps until one of the result
        // branches below resets it to false.
        _state.value = _state.value.copy(isLoading = true, responseMessage = null, email = normalizedEmail)

        viewModelScope.launch {
            // Any error, including one raised while handling the result, ends up as a login message.
            runCatching {
                val result = controller.login(normalizedEmail, password)
                when (result) {
                    is ScriptExecutionController.LoginResult.Success -> {
                        _state.value = _state.value.copy(
                            isLoading = false,
                            responseMessage = null,
                            email = result.email ?: normalizedEmail,
                            isAuthenticated = true,
                        )
                        // The state is set before this callback, so observers already see
                        // isAuthenticated true when it runs.
                        onLoginSuccess()
                    }
                    is ScriptExecutionController.LoginResult.Failure -> {
                        _state.value = _state.value.copy(
                            isLoading = false,
                            responseMessage = result.message,
                            isAuthenticated = false,
                        )
                    }
                }
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    responseMessage = error.message ?: "Unable to complete login.",
                    isAuthenticated = false,
                )
            }
        }
    }

    fun createAccount() {
        if (_state.value.isLoading) return
        // Reads the URL from the controller again instead of using signupAvailable, so the
        // controller's current value decides.
        val signupUrl = controller.getSignupUrl().orEmpty().trim()
        if (signupUrl.isNotBlank()) {
            onOpenSignup(signupUrl)
            return
        }
        _state.value = _state.value.copy(responseMessage = "Signup is not available for this script.")
    }

    fun back() {
        if (_state.value.isLoading) return
        onBack()
    }
}
