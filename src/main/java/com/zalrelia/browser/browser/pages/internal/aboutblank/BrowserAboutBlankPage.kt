/*
 * Builds the about:blank page as a scrolling column with an optional top ad, then the search,
 * pinned and recent sections, then an optional bottom ad. Ad settings live in remembered state
 * that a one-time fetch replaces after the first frame. Both ad slots read that state, so they
 * appear or vanish on recomposition once the fetch result is assigned.
 */
package com.zalrelia.browser.browser.pages.internal.aboutblank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.ads.BrowserAdsConfig
import com.zalrelia.browser.browser.ads.BrowserAdsManager
import com.zalrelia.browser.browser.ads.web.BrowserWebAdsView
import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserAboutBlankPage(
    context: BrowserPageContext
) {


    // Held in remembered state so that assigning the fetched config triggers recomposition, and so
    // the value survives later recompositions.
    val ads = remember {
        mutableStateOf(
            BrowserAdsConfig(
                false
            )
        )
    }

    // The Unit key runs the fetch once each time the page enters composition, not on every
    // recomposition. The result replaces the whole config.
    LaunchedEffect(Unit) {
        ads.value = BrowserAdsManager.fetchAboutBlankAds(
            "1.0",
            "0"
        )
    }

    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // A slot renders only when the global flag, the slot's own flag and non-blank HTML all
        // hold. For example, enabled slots with blank HTML show nothing.
        if (
            ads.value.enabled &&
            ads.value.top.enabled &&
            ads.value.top.html.isNotBlank()
        ) {
            BrowserWebAdsView(
                ads.value.top,
                ads.value.viewportScale
            )
        }

        BrowserAboutBlankSearchView(context)

        BrowserAboutBlankPinnedView(context)

        BrowserAboutBlankRecentView(context)

        // Same three checks as the top slot, applied to the bottom config.
        if (
            ads.value.enabled &&
            ads.value.bottom.enabled &&
            ads.value.bottom.html.isNotBlank()
        ) {
            BrowserWebAdsView(
                ads.value.bottom,
                ads.value.viewportScale
            )
        }

    }
}
