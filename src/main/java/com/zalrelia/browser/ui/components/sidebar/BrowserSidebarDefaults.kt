/*
 * Shared sidebar sizes and timing kept in one object, so layout code reads fixed widths, paddings,
 * icon sizes and an AnimationDuration constant from the same place. itemShape is built from
 * itemCornerRadius and must stay below it, because object properties are initialized from top to
 * bottom.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

object BrowserSidebarDefaults {

    //======================
    // WIDTH
    //======================

    val expandedWidth =
        220.dp

    /**
     * The collapsed width of 64 fits the 32 icon container plus 16 on each side; growing
     * iconContainerSize past this would crowd it.
     */
    val collapsedWidth =
        64.dp

    //======================
    // PADDING
    //======================

    val headerHorizontalPadding =
        20.dp

    val headerVerticalPadding =
        20.dp

    val sectionSpacing =
        20.dp

    val sectionTitlePadding =
        8.dp

    /**
     * Item padding and icon spacing are both 12, so the gap beside an icon equals the inset from
     * the item edge.
     */
    val itemPadding =
        12.dp

    val itemIconSpacing =
        12.dp

    //======================
    // DIVIDER
    //======================

    val dividerThickness =
        1.dp

    //======================
    // ANIMATION
    //======================

    const val AnimationDuration =
        250

    //======================
    // CORNER
    //======================

    val itemCornerRadius =
        10.dp

    //======================
    // SHAPE
    //======================

    val itemShape: Shape =

        RoundedCornerShape(
            itemCornerRadius
        )

    //======================
    // ICON
    //======================

    val iconSize =
        20.dp

    //======================
    // ICON CONTAINER
    //======================

    val iconContainerSize =
        32.dp

    //======================
    // HEADER ICON
    //======================

    val headerIconSize =
        22.dp

    //======================
    // BADGE
    //======================

    val badgeMinWidth =
        36.dp
}
