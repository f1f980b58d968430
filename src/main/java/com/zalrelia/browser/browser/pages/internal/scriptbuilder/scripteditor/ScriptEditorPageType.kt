/*
 * Declares a class with no members, constructor parameters or behavior.
 */
package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

class ScriptEditorPageType
