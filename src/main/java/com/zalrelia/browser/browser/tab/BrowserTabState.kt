/*
 * Immutable tab flags; change them with copy. By default only isClosable is true.
 */
package com.zalrelia.browser.browser.tab

data class BrowserTabState(
    val isSelected: Boolean = false,
    val isLoading: Boolean = false,
    val isPinned: Boolean = false,
    val isPlayingAudio: Boolean = false,
    val isPrivate: Boolean = false,
    val isClosable: Boolean = true
)
