/*
 * Renders a scrollable diagnostics screen for the current tab, built from its session runtime and
 * that runtime's WebView. The WebView and its settings are read once per composition, so every
 * WebView-derived row falls back to "N/A" when no WebView is returned. DeveloperSection wraps each
 * group in a titled card. DeveloperValue stacks a muted label above its value. Plain WebView
 * properties are not Compose state, so changes to them only show up when something else causes the
 * page to recompose.
 */
package com.zalrelia.browser.browser.pages.internal.developer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserDeveloperPage(context: BrowserPageContext) {

    val tab = context.tab
    val runtime = tab.session.runtime

    // Nullable: every use below goes through safe calls, so a missing WebView yields "N/A" rows
    // rather than a crash.
    val webView = runtime.currentWebView()
    val settings = webView?.settings

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {

        Text(
            text = "PBX Browser Developer",
            style = MaterialTheme.typography.headlineMedium
        )

        Text(
            text = "Browser runtime and WebView information",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        DeveloperSection(
            title = "Runtime"
        ) {
            DeveloperValue("Tab ID", tab.id)
            DeveloperValue("Runtime ID", runtime.runtimeId)
            // This row asks the runtime via hasWebView(), while the WebView section's "Attached"
            // row checks the instance fetched above.
            DeveloperValue("WebView", if (runtime.hasWebView()) "Attached" else "Not Attached")
            DeveloperValue("Desktop Site", if (tab.isDesktopSite) "Enabled" else "Disabled")
        }

        DeveloperSection(
            title = "Page"
        ) {
            DeveloperValue("Title", tab.title)
            // A blank URL such as "" or "   " is shown as about:blank; any other string is shown
            // unchanged.
            DeveloperValue("URL", tab.url.ifBlank { "about:blank" })
        }

        DeveloperSection(
            title = "WebView"
        ) {

            DeveloperValue("Attached", if (webView != null) "Yes" else "No")
            // These are the view's laid-out pixel sizes, so a WebView that has not been measured
            // yet shows 0 rather than N/A.
            DeveloperValue("Width", webView?.width?.toString() ?: "N/A")
            DeveloperValue("Height", webView?.height?.toString() ?: "N/A")
            DeveloperValue("Scale", webView?.scale?.toString() ?: "N/A")
        }

        DeveloperSection(
            title = "WebView Settings"
        ) {

            // WebSettings reports text zoom as a percentage, so 100 means unscaled text.
            DeveloperValue(
                "Text Zoom",
                settings?.textZoom?.toString() ?: "N/A"
            )

            DeveloperValue(
                "Wide Viewport",
                settings?.useWideViewPort?.toString() ?: "N/A"
            )

            DeveloperValue(
                "Overview Mode",
                settings?.loadWithOverviewMode?.toString() ?: "N/A"
            )

            DeveloperValue(
                "JavaScript",
                settings?.javaScriptEnabled?.toString() ?: "N/A"
            )
        }

        DeveloperSection(
            title = "User Agent"
        ) {

            // The full user agent string is shown unwrapped in one value row and may span several
            // lines.
            DeveloperValue(
                "User Agent",
                settings?.userAgentString ?: "N/A"
            )
        }

        DeveloperSection(
            title = "Actions"
        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {

                Button(
                    onClick = {
                        webView?.reload()
                    }
                ) {
                    Text("Reload WebView")
                }
            }
        }
    }
}

@Composable
private fun DeveloperSection(
    title: String,
    content: @Composable () -> Unit
) {

    Card(
        modifier = Modifier.fillMaxWidth()
    ) {

        // The 8dp spacing separates the title, divider and each value row that content() emits.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {

            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium
            )

            HorizontalDivider()

            content()
        }
    }
}

@Composable
private fun DeveloperValue(
    label: String,
    value: String
) {

    // The label sits above the value rather than beside it, so long values get the full card
    // width.
    Column {

        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
