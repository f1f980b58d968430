/*
 * Turns a key function of index and command into an index-only key lookup over a fixed list.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import com.zalrelia.browser.automation.parser.ScriptCommand

internal class ItemKeyLambda(private val key: (Int, ScriptCommand) -> Any, private val items: List<ScriptCommand>)
    : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
