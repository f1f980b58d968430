/*
 * Closed set of two argument-free actions: refreshing the runtime, or starting authentication.
 */
package com.zalrelia.browser.browser.pages.internal.pbxprofile

sealed interface PBXProfileAction {
  data object RefreshRuntime : PBXProfileAction

  data object StartAuthentication : PBXProfileAction
}
