/*
 * Lists the stages of an update flow as a sealed hierarchy, so a when over it can be exhaustive
 * without an else branch.
 */
package com.zalrelia.browser.browser.update

sealed class BrowserUpdateState {
    data object Idle : BrowserUpdateState()
    data object Checking : BrowserUpdateState()
    data class UpdateRequired(val response: BrowserUpdateResponse) : BrowserUpdateState()
    data class UpToDate(val currentVersion: String) : BrowserUpdateState()
    /**
     * Progress defaults to 0, and no range is enforced here.
     */
    data class Downloading(val progress: Int = 0) : BrowserUpdateState()
    data class Downloaded(val filePath: String) : BrowserUpdateState()
    data class Error(val message: String) : BrowserUpdateState()
}
