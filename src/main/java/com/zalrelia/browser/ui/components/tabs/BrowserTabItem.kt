/*
 * Draws one tab as a rounded pill that is wider when selected and shows a favicon or globe icon,
 * plus a close button on the selected tab. Taps on the pill send SelectTab and taps on the close
 * button send CloseTab, each carrying state.id, through onEvent. The composable never changes
 * selection itself: it only redraws when the caller handles the event and passes in a new
 * BrowserTabUiState.
 */
package com.zalrelia.browser.ui.components.tabs

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BrowserTabItem(
    state: BrowserTabUiState,
    onEvent: (BrowserTabEvent) -> Unit
) {
    // animateContentSize comes before width, so when isSelected flips, the jump between 42 dp and
    // 72 dp is animated. clickable comes after the size modifiers, so the tap area covers the
    // whole 36 dp tall pill.
    val modifier = Modifier
        .animateContentSize()
        .width(if (state.isSelected) 72.dp else 42.dp)
        .height(36.dp)
        .clickable { onEvent(BrowserTabEvent.SelectTab(state.id)) }

    val shape = RoundedCornerShape(12.dp)
    // A selected tab stands out with primaryContainer and 3 dp tonal elevation. Other tabs sit
    // flat on surfaceVariant.
    val containerColor = if (state.isSelected) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }

    Surface(
        modifier = modifier,
        shape = shape,
        color = containerColor,
        tonalElevation = if (state.isSelected) 3.dp else 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .width(if (state.isSelected) 80.dp else 42.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(Modifier.width(8.dp))

            // A loaded favicon takes priority. Otherwise the same globe icon is shown, and only
            // its content description differs: blank URLs, including whitespace-only ones, count
            // as an empty tab.
            if (state.favicon != null) {
                Image(
                    bitmap = state.favicon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            } else if (state.url.isBlank()) {
                Icon(
                    modifier = Modifier.size(16.dp),
                    imageVector = Icons.Outlined.Language,
                    contentDescription = "Empty Tab"
                )
            } else {
                Icon(
                    modifier = Modifier.size(16.dp),
                    imageVector = Icons.Outlined.Language,
                    contentDescription = "Website"
                )
            }

            // This spacer takes the leftover width, which pushes the close button to the right end
            // of the row.
            Spacer(Modifier.weight(1f))

            // Both conditions must hold, so an unselected tab, or one with canClose false, never
            // shows a close button.
            if (state.isSelected && state.canClose) {
                IconButton(
                    onClick = { onEvent(BrowserTabEvent.CloseTab(state.id)) },
                    modifier = Modifier.size(32.dp),
                    content = closeTabIcon
                )

                Spacer(Modifier.width(4.dp))
            }
        }
    }
}
