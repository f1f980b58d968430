/*
 * Connects a ScriptLoginViewModel to ScriptLoginScreen. A factory passes the controller, script
 * name and navigation callbacks into the view model, which viewModel() then obtains. The route
 * collects the model's state as Compose state, initializes the model once per instance and
 * forwards each screen event to the matching model method.
 */
package com.zalrelia.browser.ui.automationlogin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalrelia.browser.automation.runtime.ScriptExecutionController

@Composable
fun AutomationLoginRoute(
    controller: ScriptExecutionController,
    scriptName: String,
    onOpenSignup: (String) -> Unit,
    onLoginSuccess: () -> Unit,
    onBack: () -> Unit,
) {
    // viewModel() uses this factory only when its store holds no ScriptLoginViewModel yet;
    // otherwise it returns the existing instance unchanged.
    val factory = remember(controller, onOpenSignup, onLoginSuccess, onBack) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                if (modelClass.isAssignableFrom(ScriptLoginViewModel::class.java)) {
                    return ScriptLoginViewModel(controller, scriptName, onOpenSignup, onLoginSuccess, onBack) as T
                }
                // Any other requested class is rejected.
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        }
    }

    val model: ScriptLoginViewModel = viewModel(factory = factory)
    val state by model.state.collectAsState()

    // Keyed on model, so initialize runs again only for a different model instance, not on each
    // recomposition.
    LaunchedEffect(model) {
        model.initialize()
    }

    ScriptLoginScreen(
        state = state,
        onEmailChange = model::updateEmail,
        onLogin = model::login,
        onCreateAccount = model::createAccount,
        onBack = model::back
    )
}
