package com.zalrelia.browser.automation.manifest

/** Where an installed script came from. */
enum class ScriptSource {
    /**
     * Stored per script through AutomationDatabaseConverters.
     */
    CREATED,
    IMPORTED,
    MARKETPLACE
}
