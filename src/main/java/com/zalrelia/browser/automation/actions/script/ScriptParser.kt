/*
 * Turns JSON script text into a ScriptParseResult of ScriptCommand entries. parse checks the text,
 * the root object and its 'actions' array, and a failure at any of these returns one error and no
 * commands. Each array element then goes to parseCommand, which reads the reserved fields through
 * requiredString, optionalString and parseStatus and converts every other field with
 * jsonElementToValue. A problem inside one action throws IllegalArgumentException, which parse
 * turns into a warning so the other actions still load.
 */
package com.zalrelia.browser.automation.actions.script

import com.zalrelia.browser.automation.parser.CommandStatus
import com.zalrelia.browser.automation.parser.ScriptCommand
import com.zalrelia.browser.automation.parser.ScriptDefinition
import com.zalrelia.browser.automation.parser.ScriptParseResult
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

object ScriptParser {

    /**
     * Strict parsing: unquoted keys or values and trailing commas such as [1,] are rejected and
     * reported as invalid JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        allowTrailingComma = false
    }

    fun parse(jsonText: String): ScriptParseResult {
        if (jsonText.isBlank()) {
            return ScriptParseResult(
                errors = listOf("Script JSON cannot be empty.")
            )
        }

        // Both exception types give one error carrying the library message, or a fallback text
        // when that message is null.
        val root = try {
            json.parseToJsonElement(jsonText)
        } catch (error: SerializationException) {
            return ScriptParseResult(
                errors = listOf("Invalid script JSON: ${error.message ?: "Unknown JSON error."}")
            )
        } catch (error: IllegalArgumentException) {
            return ScriptParseResult(
                errors = listOf("Invalid script JSON: ${error.message ?: "Unknown JSON error."}")
            )
        }

        if (root !is JsonObject) {
            return ScriptParseResult(
                errors = listOf("Script root must be a JSON object.")
            )
        }

        val actionsElement = root["actions"]
            ?: return ScriptParseResult(
                errors = listOf("Script does not contain an 'actions' array.")
            )

        if (actionsElement !is JsonArray) {
            return ScriptParseResult(
                errors = listOf("Script 'actions' field must be a JSON array.")
            )
        }

        val commands = mutableListOf<ScriptCommand>()
        val warnings = mutableListOf<String>()

        // index is zero-based, so the first action is reported as Action #0; commands keep the
        // array order, and a bad element drops only itself.
        actionsElement.forEachIndexed { index, actionElement ->
            if (actionElement !is JsonObject) {
                warnings += "Action #$index skipped: action must be a JSON object."
                return@forEachIndexed
            }

            try {
                commands += parseCommand(actionElement, index)
            } catch (error: IllegalArgumentException) {
                warnings += error.message ?: "Action #$index is invalid."
            }
        }

        return ScriptParseResult(
            definition = ScriptDefinition(commands = commands),
            warnings = warnings
        )
    }

    private fun parseCommand(commandObject: JsonObject, index: Int): ScriptCommand {
        // A missing, null or blank type skips the action, and ' Click ' becomes 'click'. A label
        // or variable that is blank after trimming becomes null.
        val type = requiredString(commandObject, "type", index).trim().lowercase()
        val status = parseStatus(commandObject, index)
        val label = optionalString(commandObject, "label")?.trim()?.takeIf(String::isNotEmpty)
        val variable = optionalString(commandObject, "variable")?.trim()?.takeIf(String::isNotEmpty)
        // Every field except the four reserved keys becomes a parameter under its own name, so
        // {"type":"tap","x":5} yields parameters {x=5L}.
        val options = buildMap {
            commandObject.forEach { (key, value) ->
                if (key != "type" && key != "status" && key != "label" && key != "variable") {
                    put(key, jsonElementToValue(value))
                }
            }
        }

        return ScriptCommand(
            status = status,
            label = label,
            type = type,
            variable = variable,
            parameters = options
        )
    }

    private fun parseStatus(commandObject: JsonObject, index: Int): CommandStatus {
        // A missing, null or non-primitive status means enabled. The text is trimmed and
        // lowercased first, so ' Disabled ' maps to DISABLED and a blank value to ENABLED; any
        // other word throws, and parse skips the action with that message.
        val status = optionalString(commandObject, "status")?.trim()?.lowercase() ?: return CommandStatus.ENABLED

        return when (status) {
            "enabled", "active", "enable", "" -> CommandStatus.ENABLED
            "disabled", "inactive", "disable" -> CommandStatus.DISABLED
            else -> throw IllegalArgumentException("Action #$index has invalid status '$status'.")
        }
    }

    /**
     * Objects become maps and arrays become lists, with each element converted recursively; JSON
     * null ends up as null.
     */
    private fun jsonElementToValue(element: JsonElement): Any? {
        return when (element) {
            is JsonPrimitive -> {
                // Order matters: booleans first, then whole numbers as Long, then Double, so 5
                // becomes 5L and 5.5 becomes 5.5; anything else, including quoted text like "5",
                // stays a String here only if it fails these parses. Quoted text that would not
                // read back the same, such as "007", also stays as written.
                when {
                    // Quoted text goes through the same parses: "true" gives true and "42" gives
                    // 42L, while "1e3" parses to 1000.0 but reads back differently and so stays
                    // the string "1e3".
                    element.booleanOrNull != null -> element.booleanOrNull
                    element.longOrNull != null -> element.longOrNull
                    element.doubleOrNull != null -> element.doubleOrNull
                    else -> element.contentOrNull
                }.let { value ->
                    if (element.isString && value.toString() != element.content) element.content else value
                }
            }

            is JsonObject -> element.mapValues { (_, value) ->
                jsonElementToValue(value)
            }

            is JsonArray -> element.map(::jsonElementToValue)

            else -> element.toString()
        }
    }

    /**
     * Any non-null primitive is accepted, so a number or boolean is taken as its text. A missing
     * key, an object or array, JSON null or blank text throws with a message naming the action and
     * the key.
     */
    private fun requiredString(commandObject: JsonObject, key: String, index: Int): String {
        val element = commandObject[key]
            ?: throw IllegalArgumentException("Action #$index skipped: missing required field '$key'.")

        val primitive = element as? JsonPrimitive
            ?: throw IllegalArgumentException("Action #$index skipped: '$key' must be a string.")

        return primitive.contentOrNull?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("Action #$index skipped: '$key' cannot be empty.")
    }

    /**
     * Returns null instead of throwing when the key is absent, holds an object or array, or is
     * JSON null.
     */
    private fun optionalString(commandObject: JsonObject, key: String): String? {
        val element = commandObject[key] ?: return null
        val primitive = element as? JsonPrimitive ?: return null
        return primitive.contentOrNull
    }
}
