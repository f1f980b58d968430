/*
 * Renders one browser tab as the automation login screen, an internal page, or the tab's WebView
 * with a bottom bar laid over it. It also watches BrowserManager for pending file chooser
 * requests, opens the matching system document picker and reports the chosen URIs back. The user's
 * bottom bar choices live in a remembered MutableState holder. Each recomposition builds the
 * displayed bar state by laying AutomationManager status over that holder. handleBottomBarEvent
 * changes the holder and calls BrowserManager, BrowserRouter or AutomationManager in response to
 * bar events.
 */
package com.zalrelia.browser.ui.components.webview

import android.util.Log
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manager.AutomationManagerState
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserInternalLayout
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.state.BrowserBottomBarVisibility
import com.zalrelia.browser.browser.tab.BrowserTab
import com.zalrelia.browser.ui.automationlogin.AutomationLoginRoute
import com.zalrelia.browser.ui.components.bottombar.BrowserAutomationState
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBar
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarEvent
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarItem
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarState
import kotlinx.coroutines.launch

@Composable
fun BrowserView(
    tabId: String
) {
    // An unknown tab id makes the composable return without drawing anything.
    val tab = BrowserManager.findTab(tabId) ?: return
    // Null while no chooser request is pending; collecting it as state lets the effect below rerun
    // for each new request.
    val fileChooserRequest by BrowserManager.getFileChooserRequest().collectAsState()

    val singleFilePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // A single pick is wrapped in a one-element array; a null URI means the picker was
            // dismissed, so the request is cancelled instead.
            BrowserManager.completeFileChooser(arrayOf(uri))
        } else {
            BrowserManager.cancelFileChooser()
        }
    }

    // A dismissed multi-picker yields an empty list, which still goes to completeFileChooser as an
    // empty array rather than to cancelFileChooser.
    val multipleFilePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        BrowserManager.completeFileChooser(uris.toTypedArray())
    }

    // Keyed on the request object, so each new request launches a picker once; a null request
    // returns early.
    LaunchedEffect(fileChooserRequest) {
        val request = fileChooserRequest ?: return@LaunchedEffect
        val params = request.params
        // Keep only real MIME types; fall back to any file type
        val mimeTypes = params.acceptTypes
            .filter { it.isNotBlank() }
            .filter { it.contains("/") }
            .ifEmpty { listOf("*/*") }
            .toTypedArray()

        // Only MODE_OPEN_MULTIPLE uses the multi-document picker; every other mode falls through
        // to the single picker.
        if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            multipleFilePicker.launch(mimeTypes)
        } else {
            singleFilePicker.launch(mimeTypes)
        }
    }
    // Scope tied to this composition, used to launch resumeAfterLogin from the login success
    // callback.
    val automationScope = rememberCoroutineScope()
    val runtime = tab.session.runtime

    // Makes sure the tab's WebView exists before it is attached further below
    AndroidView(
        factory = { context ->
            runtime.requireWebView(context)
            FrameLayout(context)
        },
        modifier = Modifier,
        update = { }
    )

    val automationManagerState by AutomationManager.state.collectAsState()
    val runningScript by AutomationManager.runningScript.collectAsState()
    val runningScriptName = runningScript?.name
    // LOGIN_REQUIRED maps to RUNNING, so the bar stays forced visible and expanded while the login
    // screen is up.
    val automationState = when (automationManagerState) {
        AutomationManagerState.RUNNING -> BrowserAutomationState.RUNNING
        AutomationManagerState.LOGIN_REQUIRED -> BrowserAutomationState.RUNNING
        AutomationManagerState.STOPPED -> BrowserAutomationState.STOPPED
        AutomationManagerState.IDLE -> BrowserAutomationState.IDLE
    }
    // The holder keeps only user-driven fields across recompositions; visibility, expansion and
    // automation fields are recomputed below and never written back into it.
    val bottomBarStateHolder = remember {
        mutableStateOf(BrowserBottomBarState())
    }
    val automationActive = automationState == BrowserAutomationState.RUNNING
    val bottomBarAllowed = BrowserBottomBarVisibility.shouldShow(tab, automationActive)
    // For example, with automation running the bar is visible and expanded whatever the holder
    // says; when idle with the bar allowed but userVisible false, it is hidden.
    val bottomBarState = bottomBarStateHolder.value.copy(
        visible = automationActive || (bottomBarAllowed && bottomBarStateHolder.value.userVisible),
        automationExpanded = automationActive || bottomBarStateHolder.value.automationExpanded,
        automationState = automationState,
        automationScriptName = runningScriptName
    )

    Box(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The login route replaces the content only on the tab AutomationManager treats as its
            // automation tab.
            if (
                automationManagerState == AutomationManagerState.LOGIN_REQUIRED &&
                AutomationManager.isAutomationTab(tab.id)
            ) {
                Log.d("PBX_AUTOMATION", "LOGIN UI CHECK: tabId=${tab.id}, state=$automationManagerState, isAutomationTab=${AutomationManager.isAutomationTab(tab.id)}")
                val controller = AutomationManager.activeExecutionController
                val script = AutomationManager.runningScript.collectAsState().value
                // If either the controller or the script is missing, the content area stays empty
                // for this state.
                if (controller != null && script != null) {
                    AutomationLoginRoute(
                        controller = controller,
                        scriptName = script.name,
                        onOpenSignup = { url ->
                            BrowserManager.openNewTab(url)
                        },
                        onLoginSuccess = {
                            automationScope.launch {
                                // Login success resumes the automation in the composition's scope;
                                // the back action stops it instead.
                                AutomationManager.resumeAfterLogin()
                            }
                        },
                        onBack = {
                            AutomationManager.stop()
                        }
                    )
                }
            } else if (tab.internalPage != null) {
                // Internal pages take the bottom bar state and events themselves, which is why the
                // overlay bar further down is drawn only for web content.
                val pageContext = BrowserPageContext(tab)
                BrowserInternalLayout(
                    context = pageContext,
                    bottomBarState = bottomBarState,
                    onBottomBarEvent = { event ->
                        handleBottomBarEvent(
                            tab = tab,
                            automationRunning = automationActive,
                            bottomBarState = bottomBarStateHolder,
                            event = event
                        )
                    }
                )
            } else {
                // update runs on every recomposition; the parent check makes re-attaching happen
                // only when the WebView is not already inside this container.
                AndroidView(
                    factory = { context ->
                        FrameLayout(context)
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { container ->
                        val targetWebView = runtime.requireWebView(container.context)
                        if (targetWebView.parent !== container) {
                            (targetWebView.parent as? ViewGroup)?.removeView(targetWebView)
                            // An Android View can have only one parent, so the WebView is detached
                            // from any earlier container and this container is emptied before it
                            // is added.
                            container.removeAllViews()
                            container.addView(
                                targetWebView,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )
                        }
                    }
                )
            }
        }

        // The overlay bar is aligned to the bottom edge of the outer Box, on top of the web
        // content.
        if (tab.internalPage == null) {
            BrowserBottomBar(
                state = bottomBarState,
                onEvent = { event ->
                    handleBottomBarEvent(
                        tab = tab,
                        automationRunning = automationActive,
                        bottomBarState = bottomBarStateHolder,
                        event = event
                    )
                },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Turns a bottom bar event into holder updates, navigation or automation calls for the given tab.
 */
private fun handleBottomBarEvent(
    tab: BrowserTab,
    automationRunning: Boolean,
    bottomBarState: MutableState<BrowserBottomBarState>,
    event: BrowserBottomBarEvent
) {
    when (event) {
        is BrowserBottomBarEvent.ModuleClicked -> {
            // The automation item only selects and expands the automation panel; it never
            // navigates.
            if (event.item == BrowserBottomBarItem.AUTOMATION) {
                bottomBarState.value = bottomBarState.value.copy(
                    selectedItem = BrowserBottomBarItem.AUTOMATION,
                    automationExpanded = true
                )
                return
            }

            val moduleUrl = event.item.url
            // Items with no URL only log and leave the selected item unchanged.
            if (moduleUrl.isNullOrBlank()) {
                Log.w("PBX_BOTTOM_BAR", "No URL configured for ${event.item.name}")
                return
            }

            Log.d("PBX_BOTTOM_BAR", "Opening ${event.item.name}: $moduleUrl")
            // Marks the item selected and collapses automation before the URL opens in this tab.
            bottomBarState.value = bottomBarState.value.copy(
                selectedItem = event.item,
                automationExpanded = false
            )
            // The URL opens in the current tab, identified by its id, after the selection is
            // stored.
            BrowserManager.openExternalUrl(tab.id, moduleUrl)
        }
        // Clears the selection and collapses the panel; the automation state itself is untouched.
        BrowserBottomBarEvent.AutomationBack -> {
            bottomBarState.value = bottomBarState.value.copy(
                selectedItem = null,
                automationExpanded = false
            )
        }
        BrowserBottomBarEvent.AutomationStart -> {
            // The start result is only logged, not shown to the user.
            val result = AutomationManager.start(tab)
            Log.d(
                "PBX_AUTOMATION",
                "UI AutomationStart result = $result"
            )
        }
        BrowserBottomBarEvent.AutomationStop -> {
            // Stops automation first, then clears the tab by loading about:blank.
            AutomationManager.stop()
            BrowserRouter.navigate(tab.id, "about:blank")
        }
        BrowserBottomBarEvent.AutomationScript -> {
            // Script and settings actions open internal pbx pages in the same tab.
            BrowserRouter.navigate(tab.id, "pbx://script-builder")
        }
        BrowserBottomBarEvent.AutomationSettings -> {
            BrowserRouter.navigate(tab.id, "pbx://automation")
        }
        BrowserBottomBarEvent.ToggleVisibility -> {
            // Ignored while automation runs, because visibility is forced true then and a toggled
            // userVisible would have no effect.
            if (automationRunning) return
            bottomBarState.value = bottomBarState.value.copy(
                userVisible = !bottomBarState.value.userVisible
            )
        }
    }
}
