/*
 * Draws a login form for one script from a ScriptLoginState that the caller owns: the script name,
 * an optional company and website, an email field, a password field, an optional message and the
 * action buttons. Email edits go out through onEmailChange and only show up once they come back in
 * state.email. The password is the one value kept locally, and Login passes it to onLogin together
 * with the current email. While state.isLoading is true, both fields and the Login button are
 * disabled.
 */
package com.zalrelia.browser.ui.automationlogin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Login form shown in the automation tab before a script that needs login runs. The password is
 * held only here and handed to onLogin with the email.
 */
@Composable
fun ScriptLoginScreen(
    state: ScriptLoginState,
    onEmailChange: (String) -> Unit,
    onLogin: (String, String) -> Unit,
    onCreateAccount: () -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the typed password across recomposition and configuration changes
    // such as rotation. Nothing here clears it, so after a failed login it is still there for
    // another try.
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(state.scriptName, style = MaterialTheme.typography.headlineSmall)
        // The company and website lines are left out entirely when null, rather than being shown
        // empty.
        state.companyName?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        state.website?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        OutlinedTextField(
            value = state.email,
            onValueChange = onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            enabled = !state.isLoading
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            enabled = !state.isLoading,
            visualTransformation = PasswordVisualTransformation()
        )

        // Any non-null responseMessage is drawn in the error colour; a null message hides the
        // line.
        state.responseMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Both values are read at the moment of the click. No blank check is made here, so an
        // empty email or password still reaches onLogin.
        Button(
            onClick = { onLogin(state.email, password) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isLoading
        ) {
            // The spinner takes the label's place, and since the button is disabled while loading,
            // repeated taps cannot send onLogin twice.
            if (state.isLoading) CircularProgressIndicator(modifier = Modifier.padding(2.dp)) else Text("Login")
        }
        // Create account appears only when signup is available. Back is always shown and has no
        // enabled flag, so it stays usable even while loading.
        if (state.signupAvailable) {
            TextButton(onClick = onCreateAccount, modifier = Modifier.fillMaxWidth()) {
                Text("Create account")
            }
        }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Back")
        }
    }
}
