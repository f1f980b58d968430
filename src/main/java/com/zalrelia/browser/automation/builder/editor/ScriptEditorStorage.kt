/*
 * Reads, creates, deletes and saves sub-script JSON files in the scripts folder of one script's
 * storage directory, and saves a command list as the main script. Each call looks the directory up
 * again, so no state is kept beyond storage and scriptId. Most sub-script methods pass the name
 * through normalizeSubScriptName before it becomes "<name>.json". Both save paths build
 * {"version":1,"actions":[...]} by turning each command into JSON with commandToJson, which
 * recurses through putJsonValue and jsonValue for nested maps and lists.
 */
package com.zalrelia.browser.automation.builder.editor

import com.zalrelia.browser.automation.parser.CommandStatus
import com.zalrelia.browser.automation.parser.ScriptCommand
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes editor changes back into storage.
 */
class ScriptEditorStorage(
    private val storage: AutomationScriptStorage,
    private val scriptId: String
) {

    /*
     * Reading sub scripts
     */

    fun getSubScriptNames(): Set<String> {
        // An unknown script directory reports no sub-scripts instead of failing.
        val directory = storage.getDirectory(scriptId) ?: return emptySet()
        val scriptsDirectory = directory.scripts

        // A missing folder and a plain file at that path both give an empty set.
        if (!scriptsDirectory.exists() || !scriptsDirectory.isDirectory) {
            return emptySet()
        }

        // listFiles returns null on an I/O error, which gives an empty set; only ".json" files are
        // listed, since a listed name is opened and deleted as "<name>.json".
        return scriptsDirectory.listFiles()
            ?.filter { file ->
                file.isFile && file.extension == "json"
            }
            ?.map { file ->
                file.nameWithoutExtension
            }
            ?.toSet()
            ?: emptySet()
    }

    fun subScriptExists(fileName: String): Boolean {
        val directory = storage.getDirectory(scriptId) ?: return false
        val scriptsDirectory = directory.scripts

        // The name is used as given, without normalizing; createSubScript passes a name it has
        // already normalized.
        return File(scriptsDirectory, "$fileName.json").exists()
    }

    fun createSubScript(fileName: String) {
        // Normalizing first makes a bad name throw IllegalArgumentException before storage is
        // touched; for example " login.JSON " becomes "login".
        val normalizedName = normalizeSubScriptName(fileName)

        if (normalizedName.isBlank()) {
            throw IllegalArgumentException("Sub-script name cannot be empty.")
        }

        // The duplicate check uses the normalized name, so "login" and "login.json" count as the
        // same sub-script.
        if (subScriptExists(normalizedName)) {
            throw IllegalStateException("Sub-script already exists: $normalizedName")
        }

        val directory = storage.getDirectory(scriptId)
            ?: throw IllegalStateException("Script directory not found: $scriptId")

        val scriptsDirectory = directory.scripts

        // The result of mkdirs is ignored; the isDirectory check below catches both a failed
        // creation and a plain file sitting at that path.
        if (!scriptsDirectory.exists()) {
            scriptsDirectory.mkdirs()
        }

        if (!scriptsDirectory.isDirectory) {
            throw IllegalStateException("Sub-script directory is not valid.")
        }

        val file = File(scriptsDirectory, "$normalizedName.json")

        // A new sub-script starts with version 1 and an empty actions array, the same shape
        // saveSubScript writes.
        val json = JSONObject().apply {
            put("version", 1)
            put("actions", JSONArray())
        }

        // toString(4) indents the JSON by four spaces.
        file.writeText(json.toString(4))
    }

    fun deleteSubScript(fileName: String): Boolean {
        val normalizedName = normalizeSubScriptName(fileName)

        // A missing directory or file gives false instead of an exception; true comes only from a
        // successful delete.
        val directory = storage.getDirectory(scriptId) ?: return false
        val file = File(directory.scripts, "$normalizedName.json")

        if (!file.exists()) {
            return false
        }

        return file.delete()
    }

    fun readSubScript(fileName: String): String? {
        val normalizedName = normalizeSubScriptName(fileName)

        val directory = storage.getDirectory(scriptId) ?: return null
        val file = File(directory.scripts, "$normalizedName.json")

        // A missing file and a directory both fail isFile and give null; the text is returned
        // unparsed.
        if (!file.isFile) {
            return null
        }

        return file.readText()
    }

    /**
     * Replaces an existing file or creates a new one, with no existence check, unlike
     * createSubScript.
     */
    fun saveSubScript(fileName: String, commands: List<ScriptCommand>) {
        val normalizedName = normalizeSubScriptName(fileName)

        if (normalizedName.isBlank()) {
            throw IllegalArgumentException("Sub-script name cannot be empty.")
        }

        val directory = storage.getDirectory(scriptId)
            ?: throw IllegalStateException("Script directory not found: $scriptId")

        val scriptsDirectory = directory.scripts

        // There is no isDirectory check here, so if the folder cannot be made, writeText throws.
        if (!scriptsDirectory.exists()) {
            scriptsDirectory.mkdirs()
        }

        // Actions keep the order of the command list.
        val json = JSONObject().apply {
            put("version", 1)
            put("actions", JSONArray().apply {
                commands.forEach { command ->
                    put(commandToJson(command))
                }
            })
        }

        val file = File(scriptsDirectory, "$normalizedName.json")
        file.writeText(json.toString(4))
    }

    /**
     * Saves a command list as the main script.
     */
    fun saveScript(
        scriptId: String,
        commands: List<ScriptCommand>
    ) {
        // Uses the scriptId parameter, which shadows the constructor's scriptId, so the main
        // script can be saved into a different directory than the sub-script methods use.
        val directory = storage.getDirectory(scriptId)
            ?: throw IllegalStateException("Script directory not found: $scriptId")

        val scriptJson = JSONObject().apply {
            put("version", 1)
            put("actions", JSONArray().apply {
                commands.forEach { command ->
                    put(commandToJson(command))
                }
            })
        }

        storage.writeScript(
            directory,
            scriptJson.toString(4)
        )
    }

    /**
     * Converts command model back to JSON.
     *
     * We preserve:
     * - type
     * - status
     * - label
     * - variable
     * - all parameters
     */
    private fun commandToJson(command: ScriptCommand): JSONObject {
        val json = JSONObject()

        json.put("type", command.type)

        // The when is used as a value, so it must cover every CommandStatus; a new status needs a
        // branch here before the code compiles.
        json.put(
            "status",
            when (command.status) {
                CommandStatus.ENABLED -> "enabled"
                CommandStatus.DISABLED -> "disabled"
            }
        )

        // A null or blank label is left out entirely, so a reader sees no key rather than "".
        command.label
            ?.takeIf(String::isNotBlank)
            ?.let { json.put("label", it) }

        // The same rule holds for variable. Parameters are written after these keys, and
        // JSONObject.put replaces, so a parameter named "type" or "label" overwrites the value set
        // above.
        command.variable
            ?.takeIf(String::isNotBlank)
            ?.let { json.put("variable", it) }

        // Preserve all other parameters.
        command.parameters.forEach { (key, value) ->
            putJsonValue(json, key, value)
        }

        return json
    }

    /**
     * Stores value in JSONObject.
     *
     * Supports:
     * - null
     * - Map
     * - List
     * - primitive values (String, Int, Boolean, etc.)
     */
    private fun putJsonValue(
        json: JSONObject,
        key: String,
        value: Any?
    ) {
        // A null value is dropped and its key is absent; {"a": null, "b": 1} is written as
        // {"b":1}.
        if (value == null) {
            return
        }

        when (value) {
            is Map<*, *> -> {
                val nestedJson = JSONObject()

                // Null keys are skipped and other keys are turned into strings, so the key 1
                // becomes "1".
                value.forEach { (nestedKey, nestedValue) ->
                    if (nestedKey != null) {
                        putJsonValue(nestedJson, nestedKey.toString(), nestedValue)
                    }
                }

                json.put(key, nestedJson)
            }

            is List<*> -> {
                // List items go through jsonValue, where null becomes JSONObject.NULL, so [1,
                // null, "x"] keeps all three slots.
                json.put(key, JSONArray().apply {
                    value.forEach { item ->
                        put(jsonValue(item))
                    }
                })
            }

            else -> {
                json.put(key, value)
            }
        }
    }

    /**
     * Converts value to a JSON-safe object.
     */
    private fun jsonValue(value: Any?): Any? {
        return when (value) {
            // JSONObject.NULL lets a JSONArray keep a slot for a null item.
            null -> JSONObject.NULL

            is Map<*, *> -> JSONObject().apply {
                // Maps found inside lists go back through putJsonValue, so null values inside them
                // are dropped even though null list items are kept.
                value.forEach { (key, nestedValue) ->
                    if (key != null) {
                        putJsonValue(this, key.toString(), nestedValue)
                    }
                }
            }

            is List<*> -> JSONArray().apply {
                value.forEach { item ->
                    put(jsonValue(item))
                }
            }

            else -> value
        }
    }

    private fun normalizeSubScriptName(fileName: String): String {
        // Trims, then removes one trailing ".json" of any case; "a.json.json" becomes "a.json".
        val cleaned = fileName.trim().let { name ->
            if (name.endsWith(".json", ignoreCase = true)) {
                name.dropLast(".json".length)
            } else {
                name
            }
        }

        // Any slash, backslash or ".." throws, so "a/b", ".." and "v1..2" are all rejected.
        if (cleaned.contains("/") ||
            cleaned.contains("\\") ||
            cleaned == "." ||
            cleaned == ".." ||
            cleaned.contains("..")
        ) {
            throw IllegalArgumentException("Invalid sub-script name: $fileName")
        }

        // The result may be empty; createSubScript and saveSubScript check for blank names, but
        // deleteSubScript and readSubScript do not.
        return cleaned
    }
}
