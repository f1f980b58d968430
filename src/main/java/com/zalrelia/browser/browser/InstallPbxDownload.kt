/*
 * Passes the given package file directly to BrowserManager for installation, with no checks.
 */
package com.zalrelia.browser.browser

import java.io.File

internal suspend fun installPbxDownload(packageFile: File) {
    BrowserManager.installPbxPackage(packageFile)
}
