package com.zalrelia.browser.automation.parser

/** A DISABLED command is kept in the script but skipped when it runs. */
enum class CommandStatus {
    /**
     * The default for a ScriptCommand that sets no status.
     */
    ENABLED,
    DISABLED
}
