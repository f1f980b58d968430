/*
 * Draws one settings entry as a full-width column with its title and, when present, its
 * description. Tapping an enabled entry logs its route and calls BrowserRouter.navigate with the
 * route and the id of this page context's tab. A disabled entry ignores taps and draws its title
 * in the muted onSurfaceVariant colour.
 */
package com.zalrelia.browser.browser.pages.internal.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserSettingsItemView(
    context: BrowserPageContext,
    item: BrowserSettingsItem
) {
    // clickable comes before padding in the chain, so the 12dp top and bottom padding is inside
    // the tap area.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(enabled = item.enabled) {
                    // This runs only while item.enabled is true, because clickable gets enabled =
                    // item.enabled. With the page's current list, only Clear Browsing Data gets
                    // here.
                    println("PBX SETTINGS CLICK: ${item.route}")

                    // The navigation call gets the id of the tab that owns this page context.
                    BrowserRouter.navigate(
                        tabId = context.tab.id,
                        url = item.route
                    )
                }
                .padding(vertical = 12.dp)
    ) {
        Text(
            text = item.title,
            style = MaterialTheme.typography.bodyLarge,
            color =
                if (item.enabled) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
        )

        // description is nullable. When it is null, no second Text is drawn and the column holds
        // only the title.
        item.description?.let { description ->
            Text(
                text = description,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
