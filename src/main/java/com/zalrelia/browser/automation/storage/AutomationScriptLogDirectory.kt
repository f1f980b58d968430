package com.zalrelia.browser.automation.storage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The logs/ folder of a package; each run gets a new log file named after its start time.
 */
class AutomationScriptLogDirectory(
    private val directory: AutomationScriptDirectory
) {

    fun createRunLog(): AutomationScriptLogFile {
        val logs = directory.logs
        // Checks isDirectory first because mkdirs returns false for a folder that already exists.
        if (!logs.isDirectory && !logs.mkdirs()) {
            throw IllegalStateException("Unable to create log directory: ${logs.absolutePath}")
        }

        // Millisecond stamp. The US locale keeps the digits ASCII.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        var file = File(logs, "run_$stamp.log")
        var suffix = 2
        // Two logs opened in the same millisecond get their own files.
        while (!file.createNewFile()) {
            file = File(logs, "run_${stamp}_$suffix.log")
            suffix++
        }
        return AutomationScriptLogFile(file)
    }
}
