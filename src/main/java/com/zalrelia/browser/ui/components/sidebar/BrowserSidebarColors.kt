/*
 * Holds the sidebar palette and picks each item's colors from its enabled and selected flags. The
 * raw colors stay private and are exposed only through read-only getters and three lookup
 * functions. All three functions use the same precedence, with disabled checked before selected,
 * so an item's background, text and icon always resolve from the same state.
 */
package com.zalrelia.browser.ui.components.sidebar

import androidx.compose.ui.graphics.Color

object BrowserSidebarColors {

    //======================
    // BASE
    //======================

    private val Background = Color.White

    private val ItemText = Color.Black
    private val ItemIcon = Color.Black

    //======================
    // SELECTED
    //======================

    private val SelectedBackground = Color(0xFFE8EAF6)
    /**
     * Selected text and icon match the normal ones, so only the background marks selection.
     */
    private val SelectedText = Color.Black
    private val SelectedIcon = Color.Black

    //======================
    // DISABLED
    //======================

    private val DisabledText = Color.Gray
    private val DisabledIcon = Color.Gray

    //======================
    // OTHERS
    //======================

    private val SectionTitle = Color.Gray

    private val Title = Color.Black
    private val Subtitle = Color.Gray

    private val HeaderIcon = Color.Black

    //======================
    // PUBLIC GETTERS
    //======================

    val background
        get() = Background

    val itemText
        get() = ItemText

    val itemIcon
        get() = ItemIcon

    val selectedBackground
        get() = SelectedBackground

    val selectedText
        get() = SelectedText

    val selectedIcon
        get() = SelectedIcon

    val disabledText
        get() = DisabledText

    val disabledIcon
        get() = DisabledIcon

    val sectionTitle
        get() = SectionTitle

    val title
        get() = Title

    val subtitle
        get() = Subtitle

    val headerIcon
        get() = HeaderIcon

    //======================
    // FUNCTIONS
    //======================

    fun background(
        item: BrowserSidebarItem
    ): Color {

        return when {

            // Disabled is checked first, so a disabled item never gets the selected background:
            // for enabled=false and selected=true this returns Background, while the other two
            // functions return DisabledText and DisabledIcon.
            !item.enabled ->
                Background

            item.selected ->
                SelectedBackground

            else ->
                Background
        }
    }

    fun textColor(
        item: BrowserSidebarItem
    ): Color {

        return when {

            // Keep this order the same as in background() and iconColor(); otherwise a disabled,
            // selected item would mix disabled text with a selected background.
            !item.enabled ->
                DisabledText

            item.selected ->
                SelectedText

            else ->
                ItemText
        }
    }

    fun iconColor(
        item: BrowserSidebarItem
    ): Color {

        return when {

            // Disabled wins here too, so icon and text stay grey together.
            !item.enabled ->
                DisabledIcon

            item.selected ->
                SelectedIcon

            else ->
                ItemIcon
        }
    }
}
