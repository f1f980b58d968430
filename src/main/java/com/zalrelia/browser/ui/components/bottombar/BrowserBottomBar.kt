/*
 * Draws the browser's bottom bar from a BrowserBottomBarState and reports every tap as a
 * BrowserBottomBarEvent through onEvent; it stores nothing itself. BrowserBottomBar picks the
 * height and the content from the same flag, state.automationExpanded. When the flag is off, the
 * content is a horizontally scrolling row with one tile per BrowserBottomBarItem. When it is on,
 * the content is a row of automation controls built from the BrowserBottomBarControl helper. All
 * sizes, padding and spacing come from BrowserBottomBarDefaults.
 */
package com.zalrelia.browser.ui.components.bottombar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Module bar at the bottom of the page. Draws nothing while the state is not visible. With the
 * automation item expanded it shows the automation controls instead of the module list.
 */
@Composable
fun BrowserBottomBar(
    state: BrowserBottomBarState,
    onEvent: (BrowserBottomBarEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early means nothing is laid out when the bar is hidden, so it takes up no space
    // rather than leaving an empty band.
    if (!state.visible) return

    // The height and the content switch on the same flag, so MaximumHeight is used only together
    // with the automation controls.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(
                if (state.automationExpanded) BrowserBottomBarDefaults.MaximumHeight
                else BrowserBottomBarDefaults.NormalHeight
            ),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp
    ) {
        if (state.automationExpanded) {
            BrowserBottomBarAutomationControls(state, onEvent)
        } else {
            BrowserBottomBarModules(state, onEvent)
        }
    }
}

/**
 * Collapsed content: one tile per item, with the tile for state.selectedItem highlighted.
 */
@Composable
private fun BrowserBottomBarModules(
    state: BrowserBottomBarState,
    onEvent: (BrowserBottomBarEvent) -> Unit
) {
    // horizontalScroll lets the row grow past the screen width when the tiles' minimum widths add
    // up to more than fits. Without it, the later tiles would be squeezed into whatever width is
    // left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(
                horizontal = BrowserBottomBarDefaults.HorizontalPadding,
                vertical = BrowserBottomBarDefaults.VerticalPadding
            ),
        horizontalArrangement = Arrangement.spacedBy(BrowserBottomBarDefaults.ItemSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tiles follow the declaration order of BrowserBottomBarItem.entries, so reordering the
        // enum reorders the bar. If selectedItem equals no entry, no tile is highlighted.
        BrowserBottomBarItem.entries.forEach { item ->
            val selected = item == state.selectedItem
            // A tap sends ModuleClicked even when the item is already selected. What that does,
            // for example whether it expands automation, is decided by the event handler.
            Column(
                modifier = Modifier
                    .widthIn(min = BrowserBottomBarDefaults.ItemMinWidth)
                    .fillMaxHeight()
                    .background(
                        if (selected) MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surface,
                        RoundedCornerShape(12.dp)
                    )
                    .clickable { onEvent(BrowserBottomBarEvent.ModuleClicked(item)) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon is a text glyph, so IconSize, which is a dp value, is turned into a
                // font size by taking its raw number. For example, N dp becomes N sp, which then
                // scales with the user's font size setting.
                Text(
                    text = item.icon,
                    fontSize = BrowserBottomBarDefaults.IconSize.value.sp
                )
                // LabelTextSize is a plain number converted to sp. Long titles stay on one line
                // and end with an ellipsis.
                Text(
                    text = item.title,
                    fontSize = BrowserBottomBarDefaults.LabelTextSize.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Expanded content: a title column, then the run toggle and the fixed controls, each of which only
 * sends its own event.
 */
@Composable
private fun BrowserBottomBarAutomationControls(
    state: BrowserBottomBarState,
    onEvent: (BrowserBottomBarEvent) -> Unit
) {
    // Only RUNNING counts as running; every other BrowserAutomationState value shows Start.
    val running = state.automationState == BrowserAutomationState.RUNNING

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = BrowserBottomBarDefaults.HorizontalPadding,
                vertical = BrowserBottomBarDefaults.VerticalPadding
            ),
        horizontalArrangement = Arrangement.spacedBy(BrowserBottomBarDefaults.ItemSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column whatever width is left after the buttons. A long script
        // name is therefore cut with an ellipsis instead of pushing the buttons off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${BrowserBottomBarItem.AUTOMATION.icon} ${BrowserBottomBarItem.AUTOMATION.title}",
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1
            )
            // When no script name is set, this fixed fallback text is shown.
            Text(
                text = state.automationScriptName ?: "No script running",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Start and Stop share one place: Stop while a run is on, Start otherwise.
        if (running) {
            BrowserBottomBarControl("Stop") { onEvent(BrowserBottomBarEvent.AutomationStop) }
        } else {
            BrowserBottomBarControl("Start") { onEvent(BrowserBottomBarEvent.AutomationStart) }
        }
        // These three controls are always shown and always enabled, whatever the automation state.
        BrowserBottomBarControl("Script") { onEvent(BrowserBottomBarEvent.AutomationScript) }
        BrowserBottomBarControl("Settings") { onEvent(BrowserBottomBarEvent.AutomationSettings) }
        BrowserBottomBarControl("Back") { onEvent(BrowserBottomBarEvent.AutomationBack) }
    }
}

/**
 * Shared text button for the automation row, so every control gets the same minimum width and
 * label size.
 */
@Composable
private fun BrowserBottomBarControl(
    label: String,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.widthIn(min = BrowserBottomBarDefaults.ControlMinWidth)
    ) {
        Text(
            text = label,
            fontSize = BrowserBottomBarDefaults.LabelTextSize.sp,
            maxLines = 1
        )
    }
}
