package com.zalrelia.browser.browser.pages.internal.automation

// Maps a list index to the key of the item at that position.
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; key must not return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
