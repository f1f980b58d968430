package com.zalrelia.browser.automation.storage

import java.io.File

/**
 * One run log under a package's logs/ folder; every line is appended to the file as it comes.
 */
class AutomationScriptLogFile(
    val file: File
) {

    val name: String
        get() = file.name

    /**
     * Appends through one instance never interleave. Each call opens and closes the file.
     */
    @Synchronized
    fun appendLine(line: String) {
        file.appendText(line + "\n", Charsets.UTF_8)
    }
}
