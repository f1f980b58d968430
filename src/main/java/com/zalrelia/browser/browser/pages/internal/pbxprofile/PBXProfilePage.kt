/*
 * Builds the profile page from the state flow of a PBXProfileController. The controller is created
 * with the page, started when the page enters composition, and destroyed when the page leaves. The
 * authentication part of that state decides the layout. While the mode is account selection,
 * account confirmation or manual login, a Sign in section appears and the Account section hides
 * its own buttons. The Sign in section calls BrowserManager's authentication methods directly. The
 * site-data dialog stands apart: it discovers PBX sites on the tab's WebView and clears their
 * cookies and storage once the user confirms.
 */
package com.zalrelia.browser.browser.pages.internal.pbxprofile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.accountsession.AccountAuthenticationMode
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.privacy.PBXSiteDataManager
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Account, device and tab details from PBXProfileController, the sign-in steps the authentication
 * mode asks for, and clearing PBX site data on this tab's WebView.
 */
@Composable
fun PBXProfilePage(context: BrowserPageContext) {

    // One controller lives for as long as this page stays in composition. The DisposableEffect
    // below is keyed on it, so start and destroy each run once for that instance.
    val controller = remember { PBXProfileController() }

    // The controller polls while the page is shown; leaving the page ends its scope for good.
    DisposableEffect(controller) {
        controller.start()
        onDispose { controller.destroy() }
    }

    // Each emission from the controller recomposes the page. authentication and session are read
    // from the latest state on every pass.
    val state by controller.state.collectAsState()
    val authentication = state.authentication
    val session = state.accountSession
    // This scope belongs to the page's composition. Work launched from the confirm button is
    // cancelled if the page leaves before it finishes.
    val scope = rememberCoroutineScope()

    // The typed identifier and password are kept in plain remember, not rememberSaveable. They
    // therefore survive recomposition but not recreation of the page.
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var clearDialogVisible by remember { mutableStateOf(false) }

    // These three modes all mean that sign-in steps are in progress. In any other mode, the
    // Account section's own Manage or Sign in button is shown instead.
    val signInRequired =
        authentication.mode == AccountAuthenticationMode.ACCOUNT_SELECTION ||
            authentication.mode == AccountAuthenticationMode.ACCOUNT_CONFIRMATION ||
            authentication.mode == AccountAuthenticationMode.MANUAL_LOGIN

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {

        Text(
            text = "PBX Profile",
            style = MaterialTheme.typography.headlineMedium
        )

        // The bar shows whenever authentication reports loading. The same flag disables the Sign
        // in and confirm buttons, so a second request cannot be started from them.
        if (authentication.loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        ProfileSection(title = "Account") {

            if (session != null) {
                // Missing name, email or phone show N/A. Expires treats expiresAt as epoch
                // milliseconds and formats it with the default locale's date-time style.
                ProfileValue("Name", session.accountName ?: "N/A")
                ProfileValue("Email", session.email ?: "N/A")
                ProfileValue("Phone", session.phone ?: "N/A")
                ProfileValue("Account ID", session.accountId)
                ProfileValue("Service", session.service)
                ProfileValue("Session", session.sessionId)
                ProfileValue("Expires", DateFormat.getDateTimeInstance().format(Date(session.expiresAt)))

                // Opens the account choice again: the device's accounts, or the form without them.
                if (!signInRequired) {
                    OutlinedButton(
                        onClick = { BrowserManager.clearAuthenticationAccountSelection() },
                        content = ComposableSingletonsPBXProfilePage.manageAccountButtonLabel
                    )
                }
            } else {
                Text(text = "Not signed in")

                if (!signInRequired) {
                    // Dispatching StartAuthentication is the only way this page enters sign-in
                    // while signed out. Until the mode changes, the button stays here.
                    Button(
                        enabled = !authentication.loading,
                        onClick = { controller.dispatch(PBXProfileAction.StartAuthentication) },
                        content = ComposableSingletonsPBXProfilePage.signInButtonLabel
                    )
                }
            }
        }

        if (signInRequired) {

            ProfileSection(title = "Sign in") {

                // Any error reported by authentication is shown above every mode's controls,
                // selection included.
                authentication.errorMessage?.let {
                    Text(text = it, color = MaterialTheme.colorScheme.error)
                }

                if (authentication.mode == AccountAuthenticationMode.ACCOUNT_SELECTION) {

                    // Each button's label joins the account name with the email, or with the phone
                    // when the email is null. For example, a name plus a phone gives "name ·
                    // phone", and a lone email gives just the email. When all three are null, the
                    // joined string is blank and the account ID is shown.
                    authentication.accounts.forEach { account ->
                        OutlinedButton(
                            onClick = { BrowserManager.selectAuthenticationAccount(account) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = listOfNotNull(account.accountName, account.email ?: account.phone)
                                    .joinToString(" · ")
                                    .ifBlank { account.accountId }
                            )
                        }
                    }
                } else {

                    // In confirmation or manual login, the chosen account is labelled by name,
                    // then email, then ID. Unlike the list rows, the phone is never used here.
                    authentication.selectedAccount?.let { account ->
                        ProfileValue("Account", account.accountName ?: account.email ?: account.accountId)
                    }

                    // The identifier is never cleared by this page, so it stays filled after a
                    // confirm attempt, successful or not.
                    OutlinedTextField(
                        value = identifier,
                        onValueChange = { identifier = it },
                        label = ComposableSingletonsPBXProfilePage.emailOrPhoneLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )

                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = ComposableSingletonsPBXProfilePage.passwordLabel,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth()
                    )

                    // The confirm call runs in the page scope. The password field is emptied only
                    // once that call returns, so if it throws or the scope is cancelled first, the
                    // typed password remains.
                    Button(
                        enabled = !authentication.loading,
                        onClick = {
                            scope.launch {
                                BrowserManager.confirmAuthenticationAccount(identifier, password)
                                password = ""
                            }
                        },
                        content = ComposableSingletonsPBXProfilePage.confirmAccountButtonLabel
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {

                    // "Use another account" appears in selection and confirmation but not in
                    // manual login.
                    if (authentication.mode != AccountAuthenticationMode.MANUAL_LOGIN) {
                        TextButton(
                            onClick = { BrowserManager.useAnotherAuthenticationAccount() },
                            content = ComposableSingletonsPBXProfilePage.useAnotherAccountButtonLabel
                        )
                    }

                    // Cancel goes back to the account list when there is one; a signed-in user
                    // leaves the sign-in steps altogether.
                    val backToAccounts =
                        authentication.mode == AccountAuthenticationMode.ACCOUNT_CONFIRMATION ||
                            (authentication.mode == AccountAuthenticationMode.MANUAL_LOGIN &&
                                authentication.accounts.isNotEmpty())

                    // Case by case: confirmation always offers Cancel, which returns to the list.
                    // Manual login with stored accounts does the same. Selection, or manual login
                    // with no accounts, offers Cancel only to a signed-in user, and there it
                    // resets the authentication state. Otherwise there is no Cancel.
                    if (backToAccounts || session != null) {
                        TextButton(
                            onClick = {
                                if (backToAccounts) BrowserManager.clearAuthenticationAccountSelection()
                                else BrowserManager.resetAuthenticationState()
                            },
                            content = ComposableSingletonsPBXProfilePage.cancelButtonLabel
                        )
                    }
                }
            }
        }

        ProfileSection(title = "Device") {
            // A null identity makes every device line read N/A. The Device and Android lines
            // combine two fields each, such as manufacturer then model.
            val identity = state.deviceIdentity
            ProfileValue("Device ID", identity?.deviceId ?: "N/A")
            ProfileValue("Installation ID", identity?.installationId ?: "N/A")
            ProfileValue("Device", identity?.let { "${it.manufacturer} ${it.model}" } ?: "N/A")
            ProfileValue("Android", identity?.let { "${it.androidVersion} (SDK ${it.sdkVersion})" } ?: "N/A")
            ProfileValue("Browser", identity?.browserVersion ?: "N/A")
        }

        ProfileSection(title = "Tabs") {
            ProfileValue("Active Tab", state.activeTabId ?: "N/A")
            ProfileValue("Title", state.pageTitle ?: "N/A")
            // A null URL reads N/A, while a blank URL reads about:blank.
            ProfileValue("URL", state.currentUrl?.ifBlank { "about:blank" } ?: "N/A")
            ProfileValue("Open Tabs", state.totalTabs.toString())
            ProfileValue("Runtime", if (state.runtimeAvailable) "Available" else "Unavailable")
        }

        ProfileSection(title = "Privacy") {
            OutlinedButton(
                onClick = { clearDialogVisible = true },
                content = ComposableSingletonsPBXProfilePage.clearSiteDataButtonLabel
            )
        }
    }

    // The dialog is composed only while the flag is set. Each opening therefore starts with fresh
    // remembered state and runs site discovery again.
    if (clearDialogVisible) {
        PBXSiteDataDialog(
            context = context,
            onDismiss = { clearDialogVisible = false }
        )
    }
}

/**
 * Lists the PBX sites found on the tab's WebView and, once confirmed, clears their cookies and
 * site storage.
 */
@Composable
private fun PBXSiteDataDialog(
    context: BrowserPageContext,
    onDismiss: () -> Unit
) {

    // The Android context comes from the composition and is needed both to build the manager and
    // to get the tab's WebView.
    val androidContext = LocalContext.current
    val siteDataManager = remember { PBXSiteDataManager(androidContext) }
    // The tab runtime's WebView is fetched once per dialog opening. The same instance is used both
    // for discovery and for clearing.
    val webView = remember { context.tab.session.runtime.requireWebView(androidContext) }
    // Null means discovery has not reported yet. This keeps "looking" apart from an empty result,
    // which means no PBX site data exists.
    var sites by remember { mutableStateOf<List<PBXSiteDataManager.PBXSiteInfo>?>(null) }
    // Clearing is set when Clear is tapped and never reset here. It keeps the confirm button
    // disabled until onComplete closes the dialog, so one opening starts at most one clear.
    var clearing by remember { mutableStateOf(false) }

    // Keyed on the remembered WebView, this runs once per opening. The callback replaces the list,
    // which recomposes the dialog text.
    LaunchedEffect(webView) {
        siteDataManager.discoverSites(webView) { sites = it }
    }

    // Confirm is enabled only when the list is non-empty and no clear is running. It clears
    // cookies and site data for every listed host together, keeps history and cache, and closes
    // through onComplete. Cancel and outside taps close the dialog without clearing.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsPBXProfilePage.clearSiteDataTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Copying the delegated property into a local value lets the when below smart-cast
                // it to a non-null list.
                val found = sites
                when {
                    found == null -> Text(text = "Looking for PBX sites…")
                    found.isEmpty() -> Text(text = "No PBX site data found.")
                    else -> found.forEach { Text(text = "${it.host} (${it.totalBytes} B)") }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !sites.isNullOrEmpty() && !clearing,
                onClick = {
                    clearing = true
                    siteDataManager.clear(
                        webView = webView,
                        selectedSites = sites.orEmpty().map { it.host }.toSet(),
                        clearHistory = false,
                        clearCookiesAndSiteData = true,
                        clearCache = false,
                        onComplete = onDismiss
                    )
                },
                content = ComposableSingletonsPBXProfilePage.clearSiteDataButtonLabel
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = ComposableSingletonsPBXProfilePage.cancelButtonLabel
            )
        }
    )
}

/**
 * Wraps a group of values in a full-width card, with the title and a divider above the caller's
 * content.
 */
@Composable
private fun ProfileSection(
    title: String,
    content: @Composable () -> Unit
) {

    Card(modifier = Modifier.fillMaxWidth()) {

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {

            Text(text = title, style = MaterialTheme.typography.titleMedium)

            HorizontalDivider()

            content()
        }
    }
}

/**
 * Stacks a small muted label above its value. The callers above pass N/A or a fallback string,
 * never null.
 */
@Composable
private fun ProfileValue(
    label: String,
    value: String
) {

    Column {

        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}
