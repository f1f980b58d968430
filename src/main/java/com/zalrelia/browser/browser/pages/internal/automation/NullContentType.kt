package com.zalrelia.browser.browser.pages.internal.automation

// Default content type for list items: always null.
object NullContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
