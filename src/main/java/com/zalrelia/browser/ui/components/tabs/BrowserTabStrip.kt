/*
 * Draws a browser tab strip below the status bar: a scrolling row of tabs, then a new-tab button
 * and a menu button with a popup. Tab actions and new-tab presses go up through the single onEvent
 * callback, while the menu's open flag stays local. When the selected tab changes, the row scrolls
 * to it.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BrowserTabStrip(
    tabs : List<BrowserTabUiState>,
    onEvent: (BrowserTabEvent) -> Unit,
) {
    // Saved across configuration changes, so an open menu survives rotation. The menu button
    // toggles it and the popup's dismiss callback clears it.
    val showMenu = rememberSaveable { mutableStateOf(false) }

    val listState = rememberLazyListState()

    // Keep the selected tab scrolled into view
    val selectedIndex = tabs.indexOfFirst { it.isSelected }
    // Keyed on the index, so the scroll reruns only when the selection moves. When no tab is
    // selected, indexOfFirst returns -1 and the guard skips the scroll. For example, selecting the
    // fifth tab gives index 4 and scrolls item 4 into view.
    LaunchedEffect(selectedIndex) {
        if (selectedIndex >= 0) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the tabs the width left after both buttons, so the buttons stay at
            // the right edge.
            LazyRow(
                modifier = Modifier
                    .weight(1f),
                state = listState,
                contentPadding = PaddingValues(
                    horizontal = 6.dp,
                    vertical = 2.dp
                ),
                reverseLayout = false,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                items(
                    count = tabs.size,
                    key = { index -> tabs[index].id },
                    contentType = { null }
                ) { index ->
                    val tab = tabs[index]

                    BrowserTabItem(
                        state = tab,
                        onEvent = onEvent
                    )
                }
            }

            BrowserTabButton {
                onEvent(BrowserTabEvent.NewTab)
            }

            Box {
                BrowserMenuButton {
                    showMenu.value = !showMenu.value
                }

                if (showMenu.value) {
                    BrowserMenuPopup {
                        showMenu.value = false
                    }
                }
            }
        }
    }
}
