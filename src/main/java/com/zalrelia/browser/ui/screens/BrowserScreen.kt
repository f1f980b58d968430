/*
 * Composes the browser's main screen: a column holding the tab strip, the toolbar, an optional
 * progress bar and the active tab's web view, with an update dialog layered on top when one
 * applies. Tab, toolbar, loading, active-tab and update data all come from BrowserManager. User
 * events from the strip, toolbar and address bar go back to BrowserManager by method reference, so
 * the screen keeps no state of its own. The update state is collected as Compose state, so each
 * change re-runs this function and picks which dialog, if any, to show.
 */
package com.zalrelia.browser.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.update.BrowserUpdateDialog
import com.zalrelia.browser.browser.update.BrowserUpdateDownloadDialog
import com.zalrelia.browser.browser.update.BrowserUpdateInstallDialog
import com.zalrelia.browser.browser.update.BrowserUpdateState
import com.zalrelia.browser.ui.components.browserprogress.BrowserProgress
import com.zalrelia.browser.ui.components.tabs.BrowserTabStrip
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbar
import com.zalrelia.browser.ui.components.webview.BrowserView

@Composable
fun BrowserScreen() {

    val toolbar = BrowserManager.getToolbar()

    val loading = BrowserManager.getLoading()

    // =========================
    // UPDATE STATE
    // =========================

    val browserUpdateState by BrowserManager.getBrowserUpdateState().collectAsState()

    // This runs on every recomposition of this function, not only when the update state changes.
    Log.d(
        "PBX_UPDATE",
        "BrowserScreen: update state = $browserUpdateState"
    )

    // A Box stacks its children in order, so the update dialog placed after the Column is drawn
    // over the whole browser UI.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier.fillMaxSize(),

            verticalArrangement = Arrangement.Top,

            horizontalAlignment = Alignment.Start
        ) {

            val tabs =
                BrowserManager.tabUiStates()

            BrowserTabStrip(
                tabs = tabs,
                onEvent =
                    BrowserManager::onTabEvent
            )

            BrowserToolbar(
                state = toolbar,

                onToolbarEvent =
                    BrowserManager::onToolbarEvent,

                onAddressBarEvent =
                    BrowserManager::onAddressBarEvent
            )

            // While nothing is loading, the bar is left out of the layout entirely, so the web
            // view moves up instead of keeping an empty gap.
            if (loading.isLoading) {

                BrowserProgress(
                    progress =
                        loading.progress
                )
            }

            val activeTab =
                BrowserManager.getActiveTab()

            // With no active tab, the area under the toolbar stays empty.
            if (activeTab != null) {

                // Keyed by tab id so each tab gets its own view composition
                key(activeTab.id) {
                    BrowserView(
                        tabId =
                            activeTab.id
                    )
                }
            }
        }

        //
        // =========================
        // UPDATE DIALOGS
        // =========================
        //

        when (val state = browserUpdateState) {

            is BrowserUpdateState.UpdateRequired -> {

                // This full-size Box centres the dialog on screen above the browser content.
                Box(
                    modifier = Modifier.fillMaxSize(),

                    contentAlignment =
                        Alignment.Center
                ) {

                    // The click passes the download URL from the same response the dialog shows.
                    // This screen only shows a different dialog once the collected state changes.
                    BrowserUpdateDialog(
                        response =
                            state.response,

                        onUpdateClick = {

                            BrowserManager
                                .startBrowserUpdateDownload(
                                    state.response
                                        .downloadUrl
                                )
                        }
                    )
                }
            }

            is BrowserUpdateState.Downloading -> {

                Box(
                    modifier = Modifier.fillMaxSize(),

                    contentAlignment =
                        Alignment.Center
                ) {

                    BrowserUpdateDownloadDialog(
                        progress =
                            state.progress
                    )
                }
            }

            is BrowserUpdateState.Downloaded -> {

                Box(
                    modifier = Modifier.fillMaxSize(),

                    contentAlignment =
                        Alignment.Center
                ) {

                    // The install call takes the file path carried by this Downloaded state.
                    // Nothing is dismissed here; the screen simply follows whatever state comes
                    // next.
                    BrowserUpdateInstallDialog(

                        onInstallClick = {

                            BrowserManager
                                .installBrowserUpdate(
                                    state.filePath
                                )
                        }
                    )
                }
            }

            else -> {
                // no dialog
            }
        }
    }
}
