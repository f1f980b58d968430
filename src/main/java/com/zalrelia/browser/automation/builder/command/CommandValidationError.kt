/*
 * Holds one validation problem: an index, the command type and a message.
 */
package com.zalrelia.browser.automation.builder.command

data class CommandValidationError(
    val index: Int,
    val commandType: String,
    val message: String
)
