/*
 * Pairs a WebView file-chooser callback with its parameters so the chosen Uri array can be
 * delivered later.
 */
package com.zalrelia.browser.browser.models

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

data class BrowserFileChooserRequest(
    val callback: ValueCallback<Array<Uri>>,
    val params: WebChromeClient.FileChooserParams
)
