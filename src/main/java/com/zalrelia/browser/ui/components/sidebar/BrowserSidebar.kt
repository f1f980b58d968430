/*
 * Renders the page sidebar as one lazy column: a header, a pinned profile entry, then one view per
 * section built from the page context. Width follows the state's visibility and expansion flags.
 * Header events go to onEvent, while profile and item clicks call BrowserRouter directly to
 * navigate the context's tab.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.pages.BrowserSidebarBuilder

/**
 * Page sidebar with a header, the profile entry and the sections built for the page.
 */
@Composable
fun BrowserSidebar(
    context: BrowserPageContext,
    state: BrowserSidebarState,
    onEvent: (BrowserSidebarEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // The sections are built fresh from the context on each recomposition, and nothing here caches
    // them.
    val coreSections = BrowserSidebarBuilder.build(context)
    val profileItem = BrowserSidebarItem(
        "pbx-profile",
        "pbx://profile",
        "PBX Profile",
        "PBX Account",
        Icons.Default.AccountCircle,
        pinned = true
    )

    // Hidden takes priority: when visible is false the width is 0.dp, even if expanded is true.
    val width = when {
        !state.visible -> 0.dp
        state.expanded -> BrowserSidebarDefaults.expandedWidth
        else -> BrowserSidebarDefaults.collapsedWidth
    }

    LazyColumn(
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .background(BrowserSidebarColors.background)
    ) {
        item {
            BrowserSidebarHeader(state, onEvent)
        }

        // The profile entry always sits above the built sections, and its click navigates with no
        // enabled check.
        item {
            BrowserSidebarItemView(
                state = state,
                item = profileItem,
                onClick = {
                    BrowserRouter.navigate(context.tab.id, profileItem.route)
                }
            )
        }

        items(coreSections.size) { index ->
            val section = coreSections[index]
            BrowserSidebarSectionView(
                state = state,
                section = section,
                onItemClick = { item ->
                    if (item.enabled) {
                        BrowserRouter.navigate(context.tab.id, item.route)
                    }
                }
            )
        }
    }
}
