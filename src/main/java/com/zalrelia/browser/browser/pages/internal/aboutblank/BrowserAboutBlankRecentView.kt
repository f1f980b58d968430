package com.zalrelia.browser.browser.pages.internal.aboutblank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.pages.BrowserPageContext

/**
 * The latest sites from the browsing history, newest first; each row opens its site in this tab.
 */
@Composable
fun BrowserAboutBlankRecentView(
    context: BrowserPageContext
) {
    // Read once per page visit; the blank page is recomposed afresh each time the tab returns to
    // it.
    val recent = remember {
        // With fewer than five entries, all of them show; with none, the empty note replaces the
        // rows.
        BrowserManager.getHistory().take(MAX_RECENT_SITES)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {

        Text("Recent")

        // The heading stays even when there is nothing to list.
        if (recent.isEmpty()) {
            Text("No recent sites")
        }

        recent.forEach { item ->
            BrowserAboutBlankSiteItemView(
                context = context,
                title = item.title,
                url = item.url
            )
        }
    }
}

/**
 * At most this many rows; raising it lengthens the blank page directly.
 */
private const val MAX_RECENT_SITES = 5
