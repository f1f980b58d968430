/*
 * Settings page for clearing browsing data. Local state holds the chosen time range (default all
 * time), the set of data types (default all), a busy flag and the last storage figures. Radio rows
 * and checkbox rows edit that state. The Clear button passes the tab's WebView, range and types to
 * BrowserBrowsingDataManager.clear. Its completion callback drops the busy flag and re-reads the
 * storage figures.
 */
package com.zalrelia.browser.browser.pages.internal.settings.clearbrowsingdata

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.data.BrowserBrowsingDataManager
import com.zalrelia.browser.browser.data.BrowserStorageInfoManager
import com.zalrelia.browser.browser.pages.BrowserPageContext

/**
 * Clears the chosen data types on this page's tab WebView, then reloads the storage figures.
 */
@Composable
fun BrowserSettingsClearBrowsingDataPage(
    context: BrowserPageContext
) {
    // Used for the storage manager, size formatting and obtaining the WebView.
    val androidContext =
        LocalContext.current

    // The state holders are read and written through .value rather than delegated.
    val timeRange =
        remember {
            mutableStateOf(BrowserClearDataTimeRange.ALL_TIME)
        }

    val dataTypes =
        remember {
            // Every type starts checked, so the button is usable on first open.
            mutableStateOf(BrowserClearDataType.entries.toSet())
        }

    // True from the click until clear's callback runs; the button is disabled meanwhile, so a
    // second clear cannot start.
    val clearing =
        remember {
            mutableStateOf(false)
        }

    // Null until the first getInfo callback, and the figures section stays hidden until then.
    val storageInfo =
        remember {
            mutableStateOf<BrowserStorageInfoManager.BrowserStorageInfo?>(null)
        }

    // One storage manager per Android context, reused for every refresh.
    val storageInfoManager =
        remember(androidContext) {
            BrowserStorageInfoManager(androidContext)
        }

    // Figures are read once on entry and again after every clear.
    LaunchedEffect(storageInfoManager) {
        // The result arrives through the callback, which stores it into state.
        storageInfoManager.getInfo { info ->
            storageInfo.value = info
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "Clear Browsing Data",
            style = MaterialTheme.typography.headlineSmall
        )

        Text(
            text = "Time range",
            style = MaterialTheme.typography.titleMedium
        )

        BrowserClearDataTimeRange.entries.forEach { range ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = timeRange.value == range,
                        role = Role.RadioButton,
                        onClick = {
                            timeRange.value = range
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = timeRange.value == range,
                    onClick = null
                )
                Text(text = range.title)
            }
        }

        Text(
            text = "Data",
            style = MaterialTheme.typography.titleMedium
        )

        BrowserClearDataType.entries.forEach { type ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = type in dataTypes.value,
                        role = Role.Checkbox,
                        onValueChange = { checked ->
                            dataTypes.value =
                                if (checked) dataTypes.value + type else dataTypes.value - type
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = type in dataTypes.value,
                    onCheckedChange = null
                )
                Text(text = type.title)
            }
        }

        storageInfo.value?.let { info ->
            Text(
                text = "Browsing history: ${info.historyCount} items",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Byte counts are turned into readable sizes by Formatter with the context's locale.
            Text(
                text = "Site storage: ${Formatter.formatFileSize(androidContext, info.siteStorageBytes)}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "Cache: ${Formatter.formatFileSize(androidContext, info.applicationCacheBytes)}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Disabled while clearing or when no type is checked, so clear never runs with an empty
        // set.
        Button(
            enabled = !clearing.value && dataTypes.value.isNotEmpty(),
            onClick = {
                clearing.value = true

                BrowserBrowsingDataManager.clear(
                    webView = context.tab.session.runtime.requireWebView(androidContext),
                    timeRange = timeRange.value,
                    dataTypes = dataTypes.value
                ) {
                    // Completion callback: re-enables the button, then refreshes the figures so
                    // the page shows the effect of the clear.
                    clearing.value = false

                    storageInfoManager.getInfo { info ->
                        storageInfo.value = info
                    }
                }
            }
        ) {
            // The label reflects the busy flag.
            Text(
                text = if (clearing.value) "Clearing..." else "Clear data"
            )
        }
    }
}
