package com.zalrelia.browser.automation.parser

import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Reads script JSON action by action with ScriptDefinitionParser's rules, but an action those
 * rules reject (no type, an unknown status) is dropped with a log line instead of failing the
 * whole script.
 */
object CommandParser {

    fun parse(jsonText: String): ScriptDefinition {
        // Only the actions array is read. Malformed JSON or a non-object root still fails the
        // whole parse.
        val actions = Json.parseToJsonElement(jsonText).jsonObject["actions"] as? JsonArray
            ?: throw IllegalArgumentException("Script does not contain an 'actions' array.")

        val commands = actions.mapIndexedNotNull { index, action ->
            try {
                // Each action is parsed as a one-action script so a bad one cannot fail the rest.
                // Only IllegalArgumentException is caught.
                ScriptDefinitionParser.parse(
                    JsonObject(mapOf("actions" to JsonArray(listOf(action)))).toString()
                ).commands.single()
            } catch (error: IllegalArgumentException) {
                // The action was parsed alone, so the parser's message names it as #0.
                Log.w("PBX_AUTOMATION", "Dropped: ${error.message?.replaceFirst("#0", "#$index")}")
                // The action is dropped, so later commands move down one index.
                null
            }
        }

        return ScriptDefinition(commands = commands)
    }
}
