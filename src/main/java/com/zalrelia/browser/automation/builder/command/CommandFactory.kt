/*
 * Turns a CommandDefinition into a new ScriptCommand whose parameters hold only defaults. That
 * means each property with a non-null default, plus "timeout" when one is supported and given. The
 * command starts disabled, labelled with the title, without a variable.
 */
package com.zalrelia.browser.automation.builder.command

import com.zalrelia.browser.automation.parser.CommandStatus
import com.zalrelia.browser.automation.parser.ScriptCommand

/** Преобразует описание команды в [ScriptCommand] с заполненными значениями по умолчанию. */
object CommandFactory {
    fun create(definition: CommandDefinition): ScriptCommand {
        val params = buildMap {
            definition.properties.forEach { property ->
                property.defaultValue?.let { put(property.key, it) }
            }
            // A property keyed "timeout" is overwritten here, since a later put replaces the
            // earlier value.
            if (definition.supportsTimeout && definition.defaultTimeoutMs != null) {
                put("timeout", definition.defaultTimeoutMs)
            }
        }
        return ScriptCommand(
            status = CommandStatus.DISABLED,
            label = definition.title,
            type = definition.type,
            variable = null,
            parameters = params,
        )
    }
}
