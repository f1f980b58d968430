/*
 * Holds a single class declaration with no members, state or behaviour.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder

class ScriptBuilderPageContext
