package com.zalrelia.browser.automation.builder.command

/**
 * Полное описание команды, по которому создаётся команда скрипта.
 */
data class CommandDefinition(
    val type: String,
    val title: String,
    val description: String,
    val category: CommandCategory,
    val properties: List<CommandProperty> = emptyList(),
    val supportsTimeout: Boolean = false,
    val defaultTimeoutMs: Long? = null,
    val isControlCommand: Boolean = false,
    val controlGroup: String? = null,
)
