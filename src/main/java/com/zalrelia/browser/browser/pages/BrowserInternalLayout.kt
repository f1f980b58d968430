/*
 * Lays out a browser internal page with an optional left sidebar, a bottom bar over the page, and
 * small arrow buttons that show or hide each of them. The sidebar's state lives only inside
 * BrowserInternalLayout and is rewritten by its own event handler. The bottom bar's state comes
 * from the caller, and its changes go back out through onBottomBarEvent. The current sidebar width
 * is used to place the sidebar toggle, so the button follows the sidebar's edge.
 */
package com.zalrelia.browser.browser.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.ui.components.bottombar.BrowserAutomationState
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBar
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarEvent
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarState
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebar
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarDefaults
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarEvent
import com.zalrelia.browser.ui.components.sidebar.BrowserSidebarState

@Composable
fun BrowserInternalLayout(
    context: BrowserPageContext,
    bottomBarState: BrowserBottomBarState,
    onBottomBarEvent: (BrowserBottomBarEvent) -> Unit
) {
    // Remembered so the sidebar flags survive recomposition; the starting flags are whatever
    // BrowserSidebarState() defaults to.
    val sidebarState = remember { mutableStateOf(BrowserSidebarState()) }

    // Only used to hide the bottom bar toggle while automation is RUNNING; the bottom bar itself
    // still follows bottomBarState.visible.
    val automationRunning = bottomBarState.automationState == BrowserAutomationState.RUNNING

    // Used only to place the sidebar toggle. A hidden sidebar gives 0.dp, so the toggle's offset
    // becomes 0.dp - 8.dp = -8.dp, starting just left of the screen edge.
    val sidebarWidth = when {
        !sidebarState.value.visible -> 0.dp
        sidebarState.value.expanded -> BrowserSidebarDefaults.expandedWidth
        else -> BrowserSidebarDefaults.collapsedWidth
    }

    // Each event copies the state and flips one flag, keeping the other. Hiding and then showing
    // the sidebar therefore brings back its previous expanded setting.
    fun handleSidebarEvent(event: BrowserSidebarEvent) {
        when (event) {
            BrowserSidebarEvent.Toggle -> {
                sidebarState.value = sidebarState.value.copy(expanded = !sidebarState.value.expanded)
            }
            BrowserSidebarEvent.ToggleVisibility -> {
                sidebarState.value = sidebarState.value.copy(visible = !sidebarState.value.visible)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // An expanded, visible sidebar overlays the content instead of taking space. The content
        // keeps the full size, and the sidebar is drawn afterwards, so it sits on top at the
        // centre of the left edge.
        if (sidebarState.value.visible && sidebarState.value.expanded) {
            BrowserInternalPageContent(
                context = context,
                bottomBarState = bottomBarState,
                automationRunning = automationRunning,
                onBottomBarEvent = onBottomBarEvent,
                modifier = Modifier.fillMaxSize()
            )
            BrowserSidebar(
                context = context,
                state = sidebarState.value,
                onEvent = ::handleSidebarEvent,
                modifier = Modifier.align(Alignment.CenterStart)
            )
        } else {
            // A collapsed or hidden sidebar is laid out beside the content in a row, so the
            // content only gets the width the sidebar leaves.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                if (sidebarState.value.visible) {
                    BrowserSidebar(
                        context = context,
                        state = sidebarState.value,
                        onEvent = ::handleSidebarEvent
                    )
                }

                // weight(1f) hands the content all the width left after the sidebar, which is the
                // full width when the sidebar is hidden.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) {
                    BrowserInternalPageContent(
                        context = context,
                        bottomBarState = bottomBarState,
                        automationRunning = automationRunning,
                        onBottomBarEvent = onBottomBarEvent
                    )
                }
            }
        }

        // Sidebar visibility toggle, placed at the sidebar's edge
        BrowserSidebarVisibilityToggle(
            visible = sidebarState.value.visible,
            sidebarWidth = sidebarWidth,
            onClick = { handleSidebarEvent(BrowserSidebarEvent.ToggleVisibility) }
        )
    }
}

/**
 * Stacks the page, then the bottom bar, then the toggle in one Box. Later children draw on top, so
 * both controls overlay the page.
 */
@Composable
private fun BrowserInternalPageContent(
    context: BrowserPageContext,
    bottomBarState: BrowserBottomBarState,
    automationRunning: Boolean,
    onBottomBarEvent: (BrowserBottomBarEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.fillMaxSize()) {
        BrowserInternalPage(context = context)

        if (bottomBarState.visible) {
            BrowserBottomBar(
                state = bottomBarState,
                onEvent = onBottomBarEvent,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }

        // The toggle's bottom padding grows from 30.dp to 70.dp while the bar is shown, moving the
        // button up as the bar appears.
        if (!automationRunning) {
            BrowserBottomBarVisibilityToggle(
                visible = bottomBarState.visible,
                onClick = { onBottomBarEvent(BrowserBottomBarEvent.ToggleVisibility) },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = 30.dp,
                        bottom = if (bottomBarState.visible) 70.dp else 30.dp
                    )
            )
        }
    }
}

/**
 * Declared last in the outer Box of BrowserInternalLayout, so it draws above both the overlay and
 * the row layout.
 */
@Composable
private fun BrowserSidebarVisibilityToggle(
    visible: Boolean,
    sidebarWidth: Dp,
    onClick: () -> Unit
) {
    // Offsetting by sidebarWidth - 8.dp puts the button 8.dp to the left of the sidebar's right
    // edge, so it overlaps that edge.
    Box(
        modifier = Modifier
            .offset(x = sidebarWidth - 8.dp)
            .padding(top = 8.dp)
    ) {
        IconButton(onClick = onClick) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                tonalElevation = 2.dp,
                shadowElevation = 0.dp
            ) {
                // Arrow and accessibility text both depend on visible: a left arrow hides a shown
                // sidebar, a right arrow shows a hidden one.
                Icon(
                    imageVector = if (visible)
                        Icons.Default.KeyboardArrowLeft
                    else
                        Icons.Default.KeyboardArrowRight,
                    contentDescription = if (visible)
                        "Hide sidebar"
                    else
                        "Show sidebar",
                    modifier = Modifier
                        .padding(4.dp)
                        .size(24.dp)
                )
            }
        }
    }
}

@Composable
private fun BrowserBottomBarVisibilityToggle(
    visible: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    IconButton(onClick = onClick, modifier = modifier) {
        Surface(
            shape = RoundedCornerShape(8.dp),
            tonalElevation = 2.dp,
            shadowElevation = 0.dp
        ) {
            // Mirrors the sidebar toggle vertically: a down arrow hides a shown bar, an up arrow
            // brings it back.
            Icon(
                imageVector = if (visible)
                    Icons.Default.KeyboardArrowDown
                else
                    Icons.Default.KeyboardArrowUp,
                contentDescription = if (visible)
                    "Hide bottom bar"
                else
                    "Show bottom bar",
                modifier = Modifier
                    .padding(4.dp)
                    .size(24.dp)
            )
        }
    }
}
