package com.zalrelia.browser.automation.storage

/**
 * The outcome of installing or importing a .pbx package; directory is the installed package on
 * success.
 */
data class AutomationScriptPackageInstallResult(
    val success: Boolean,
    val directory: AutomationScriptDirectory? = null,
    val scriptName: String? = null,
    val scriptId: String? = null,
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList()
)
