/*
 * Turns JSON script text into a ScriptDefinition whose commands keep the order of the root
 * object's "actions" array. parse checks the overall shape, then hands each action object to
 * parseCommand. parseCommand reads the reserved keys "type", "status", "label" and "variable"
 * through the string helpers, and converts every other key into a plain Kotlin value for the
 * command's parameters. Each failure surfaces as an IllegalArgumentException, and most of them
 * name the zero-based action index. The object holds no state apart from the shared, read-only
 * Json configuration.
 */
package com.zalrelia.browser.automation.parser

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale

object ScriptDefinitionParser {

    /**
     * The configuration is strict: unquoted keys or values and trailing commas make parsing fail
     * rather than being tolerated.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        allowTrailingComma = false
    }

    fun parse(jsonText: String): ScriptDefinition {
        require(jsonText.isNotBlank()) { "Script JSON cannot be empty." }

        // Both exception types are rethrown with the same "Invalid script JSON" prefix, and the
        // original exception is kept as the cause.
        val root = try {
            json.parseToJsonElement(jsonText)
        } catch (e: SerializationException) {
            throw IllegalArgumentException("Invalid script JSON: ${e.message ?: "Invalid JSON."}", e)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("Invalid script JSON: ${e.message ?: "Invalid JSON."}", e)
        }

        if (root !is JsonObject) {
            throw IllegalArgumentException("Script root must be a JSON object.")
        }

        val actionsElement = root["actions"]
            ?: throw IllegalArgumentException("Script does not contain an 'actions' array.")

        if (actionsElement !is JsonArray) {
            throw IllegalArgumentException("Script 'actions' field must be a JSON array.")
        }

        // The index is zero-based, so a bad first entry is reported as "Action #0".
        val commands = actionsElement.mapIndexed { index, element ->
            if (element !is JsonObject) {
                throw IllegalArgumentException("Action #$index must be a JSON object.")
            }
            parseCommand(element, index)
        }

        return ScriptDefinition(commands = commands)
    }

    private fun parseCommand(objectValue: JsonObject, index: Int): ScriptCommand {
        // Lowercasing with Locale.ROOT gives the same result on every device locale, so " Click"
        // always becomes "click".
        val type = requiredString(objectValue, "type", index)
            .trim()
            .lowercase(Locale.ROOT)

        val status = parseStatus(objectValue, index)
        val label = optionalString(objectValue, "label")
        val variable = optionalString(objectValue, "variable")

        // All four reserved keys are kept out of the parameters, even when an optional one was
        // dropped for being blank or not a primitive.
        val params = objectValue
            .filterKeys { key ->
                key != "type" &&
                    key != "status" &&
                    key != "label" &&
                    key != "variable"
            }
            .mapValues { (_, value) -> jsonElementToValue(value) }

        return ScriptCommand(
            type = type,
            status = status,
            label = label,
            variable = variable,
            parameters = params
        )
    }

    private fun parseStatus(objectValue: JsonObject, index: Int): CommandStatus {
        val rawStatus = optionalString(objectValue, "status")
            ?.trim()
            ?.lowercase(Locale.ROOT)

        return when (rawStatus) {
            // A missing, blank or non-primitive status means ENABLED, and matching ignores case
            // and padding, so " Disabled " gives DISABLED.
            null, "", "enabled" -> CommandStatus.ENABLED
            "disabled" -> CommandStatus.DISABLED
            else -> throw IllegalArgumentException(
                "Action #$index contains invalid status '$rawStatus'. Expected 'enabled' or 'disabled'."
            )
        }
    }

    private fun requiredString(
        objectValue: JsonObject,
        key: String,
        index: Int
    ): String {
        val element = objectValue[key]
            ?: throw IllegalArgumentException(
                "Action #$index is missing required field '$key'."
            )

        // Numbers, booleans and JSON null are primitives too, so "type": 5 yields "5" and "type":
        // null yields the text "null".
        if (element !is JsonPrimitive) {
            throw IllegalArgumentException(
                "Action #$index field '$key' must be a string."
            )
        }

        val value = element.content.trim()

        if (value.isEmpty()) {
            throw IllegalArgumentException(
                "Action #$index field '$key' cannot be empty."
            )
        }

        return value
    }

    private fun optionalString(
        objectValue: JsonObject,
        key: String
    ): String? {
        val element = objectValue[key] ?: return null

        if (element !is JsonPrimitive) {
            return null
        }

        // Unlike requiredString, a wrong shape or blank value gives null here instead of an error.
        return element.content.trim().takeIf { it.isNotEmpty() }
    }

    private fun jsonElementToValue(element: JsonElement): Any? {
        // Only a real JSON null prints as the bare word null, because a quoted "null" prints with
        // its quotes and stays a String.
        if (element.toString() == "null") {
            return null
        }

        return when (element) {
            is JsonObject -> element.mapValues { (_, value) ->
                jsonElementToValue(value)
            }

            is JsonArray -> element.map { item ->
                jsonElementToValue(item)
            }

            is JsonPrimitive -> {
                val content = element.content

                // Quoted and unquoted primitives are both coerced: "true" becomes a Boolean, "42"
                // a Long, "1.5" a Double. Anything else stays a String, and so does quoted text
                // that would not read back the same, such as "007".
                val value = content.toBooleanStrictOrNull()
                    ?: content.toLongOrNull()
                    ?: content.toDoubleOrNull()

                // && binds tighter than ||, so the round-trip check applies only to quoted text.
                // Unquoted 1e2 becomes the Double 100.0, while quoted "1e2" stays "1e2" because
                // 100.0 does not print back the same.
                if (value == null || element.isString && value.toString() != content) content else value
            }
        }
    }
}
