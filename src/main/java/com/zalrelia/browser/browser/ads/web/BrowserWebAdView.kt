/*
 * Shows an ad slot's HTML in a WebView inside Compose, and shows nothing when the config reports
 * the slot unavailable. The composable picks a width and height, builds a remembered factory that
 * sizes and configures a WebView and loads the slot's HTML into it, then hands that factory to
 * AndroidView.
 */
package com.zalrelia.browser.browser.ads.web

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalrelia.browser.browser.ads.BrowserAdSlotConfig

@Composable
fun BrowserWebAdsView(
    config: BrowserAdSlotConfig,
    viewportScale: Float = 1.0f,
    modifier: Modifier = Modifier
    ){
    // Returning here emits no view, so an unavailable slot takes no layout space.
    if (!config.isAvailable()) {
        return
    } else {
        // Fall back to a 300x250 slot when the configured size is not positive
        val w:Int = if(config.width > 0) config.width else 300
        val h:Int = if(config.height > 0) config.height else 250
        val sizedModifier = modifier.width(w.dp).height(h.dp)
        // Keyed on scale, size and config, so the same factory lambda is reused across
        // recompositions until one of them changes.
        val factory: (Context) -> WebView = remember(viewportScale, w, h, config) {
            { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(w.dp.value.toInt(), h.dp.value.toInt())
                    BrowserWebAdsManager.configureWebView(this, viewportScale)
                    BrowserWebAdsManager.loadAdHtml(this, config.html)
                }
            }
        }
        AndroidView(
            factory = factory,
            modifier = sizedModifier,
        )
    }
}
