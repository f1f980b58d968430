/*
 * Lays out one settings section in a plain Column: the title in the theme's primary colour, then a
 * BrowserSettingsItemView for each item. Every row gets the same page context, passed through
 * unchanged.
 */
package com.zalrelia.browser.browser.pages.internal.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.zalrelia.browser.browser.pages.BrowserPageContext

/**
 * The section title followed by one row per item, in list order.
 */
@Composable
fun BrowserSettingsSectionView(
    context: BrowserPageContext,
    section: BrowserSettingsSection
) {
    Column {
        Text(
            text = section.title,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary
        )

        // Not a lazy list: every item is composed at once.
        section.items.forEach { item ->
            BrowserSettingsItemView(
                context = context,
                item = item
            )
        }
    }
}
