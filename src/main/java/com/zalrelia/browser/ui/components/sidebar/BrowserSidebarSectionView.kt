/*
 * Renders one sidebar section as a top-padded column. The column holds a title row, shown only
 * when state.expanded is true, followed by one BrowserSidebarItemView for each entry of
 * section.items, kept in list order. Every row gets the same state. Each row also gets its own
 * click lambda, so onItemClick receives the exact BrowserSidebarItem that was tapped.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Bir bölüm + item'ları render eder.
 *
 * - Sidebar dar modda section başlığı görünmez
 */
@Composable
fun BrowserSidebarSectionView(
    state: BrowserSidebarState,
    section: BrowserSidebarSection,
    onItemClick: (BrowserSidebarItem) -> Unit,
) {
    // The top padding is applied whether or not the title shows, so collapsed sections still keep
    // their spacing from each other.
    Column(
        modifier = Modifier.padding(
            top = BrowserSidebarDefaults.sectionSpacing
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ✅ Sidebar sadece açıkken section başlığı gösterilir
        if (state.expanded) {
            // Kotlin's uppercase() is locale-invariant, so a title such as "Geçmiş" becomes
            // "GEÇMIŞ" with a plain capital I, not the Turkish dotted İ.
            Text(
                text = section.title.uppercase(),
                modifier = Modifier.padding(
                    horizontal = BrowserSidebarDefaults.itemPadding,
                    vertical = BrowserSidebarDefaults.sectionTitlePadding
                ),
                color = BrowserSidebarColors.sectionTitle,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // ✅ Item'lar daima sade listeleme
        section.items.forEach { item ->
            BrowserSidebarItemView(
                state = state,
                item = item,
                onClick = { onItemClick(item) }
            )
        }
    }
}
