/*
 * Declares ScriptParser, a class with no members, parameters or state.
 */
package com.zalrelia.browser.automation.parser

class ScriptParser
