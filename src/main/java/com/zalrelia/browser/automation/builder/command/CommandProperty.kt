package com.zalrelia.browser.automation.builder.command

/**
 * Описание параметра команды.
 */
data class CommandProperty(
    val key: String,
    val title: String,
    val type: CommandPropertyType,
    val required: Boolean = false,
    val defaultValue: Any? = null,
    val hint: String? = null,
    val description: String? = null,
    val options: List<String> = emptyList(),
    val isTimeout: Boolean = false,
)
