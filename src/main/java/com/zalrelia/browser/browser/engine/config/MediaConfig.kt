/*
 * Makes media playback wait for a user gesture, while images, network ones included, still load
 * automatically.
 */
package com.zalrelia.browser.browser.engine.config

import android.webkit.WebView

object MediaConfig {

    fun apply(
        webView: WebView
    ) {

        val settings =
            webView.settings

        settings.mediaPlaybackRequiresUserGesture = true

        settings.loadsImagesAutomatically = true

        settings.blockNetworkImage = false

    }

}
