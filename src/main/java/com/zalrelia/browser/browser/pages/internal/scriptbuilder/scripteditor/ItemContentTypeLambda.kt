package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import com.zalrelia.browser.automation.parser.ScriptCommand

/**
 * Content-type lookup that always yields null, but still throws for an index outside the list.
 */
internal class ItemContentTypeLambda(private val items: List<ScriptCommand>) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index
    override fun invoke(index: Int) = items[index].let { null }
}
