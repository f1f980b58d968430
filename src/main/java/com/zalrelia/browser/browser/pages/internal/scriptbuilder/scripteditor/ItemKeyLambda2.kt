package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import com.zalrelia.browser.automation.parser.ScriptCommand

/**
 * Same adapter as ItemKeyLambda: the key comes from both index and command at that index.
 */
internal class ItemKeyLambda2(private val key: (Int, ScriptCommand) -> Any, private val items: List<ScriptCommand>)
    : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
