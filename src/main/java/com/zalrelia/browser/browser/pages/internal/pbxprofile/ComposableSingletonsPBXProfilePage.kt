/*
 * Holds the PBX profile page's fixed English labels as composable lambdas in one shared object.
 * Each lambda only emits a single Text, so callers choose where it appears.
 */
package com.zalrelia.browser.browser.pages.internal.pbxprofile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPBXProfilePage {
  /**
   * The RowScope receiver lets these labels fill slots that expect row content, as Material3
   * button content does.
   */
  internal var manageAccountButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Manage PBX Account")
  }

  internal var clearSiteDataButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Clear PBX Site Data")
  }

  internal var signInButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Sign in to PBX")
  }

  /**
   * Having no receiver, these fit plain composable slots that give no row scope.
   */
  internal var emailOrPhoneLabel: @Composable () -> Unit = @Composable {
    Text(text = "Email or phone")
  }

  internal var passwordLabel: @Composable () -> Unit = @Composable {
    Text(text = "Password")
  }

  internal var confirmAccountButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Confirm Account")
  }

  internal var useAnotherAccountButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Use another account")
  }

  internal var cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancel")
  }

  /**
   * Shows the same text as clearSiteDataButtonLabel but has no RowScope receiver, so it fits a
   * plain composable slot.
   */
  internal var clearSiteDataTitle: @Composable () -> Unit = @Composable {
    Text(text = "Clear PBX Site Data")
  }
}
