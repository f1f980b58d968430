/*
 * Lists the three fixed editable files: manifest, main script and config.
 */
package com.zalrelia.browser.automation.builder.editor

enum class ScriptEditorFile {
    MANIFEST,
    SCRIPT,
    CONFIG
}
