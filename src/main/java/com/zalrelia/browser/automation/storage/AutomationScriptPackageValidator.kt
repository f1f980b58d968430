/*
 * Checks an automation script package on disk and collects every problem as text instead of
 * stopping at the first one. validate returns a single error if the directory does not exist.
 * Otherwise it checks the required files and folders, parses manifest.json and script.json into
 * JSON objects, checks the manifest fields, runs the script through ScriptDefinitionParser, and
 * finally parses config.json. Every helper appends to the same errors list passed down from
 * validate, so messages appear in the order of these steps. A missing file is reported once by the
 * structure check, and the readers then return null for it without adding a second message.
 */
package com.zalrelia.browser.automation.storage

import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.parser.ScriptDefinitionParser
import java.io.File
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Validates the integrity and contents of an Automation Script package.
 *
 * The validator checks:
 * - Required files and directories.
 * - JSON structure of manifest, script, and config files.
 * - Cross-validation between packaging files.
 * - Required manifest and developer metadata.
 * - Compatibility with ScriptDefinitionParser.
 *
 * Validation does not execute any automation commands.
 */
object AutomationScriptPackageValidator {

    /**
     * Shared by every parse in this object. isLenient and allowTrailingComma are off, so
     * nonstandard syntax such as a trailing comma makes parsing throw, and the file is reported as
     * invalid.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        allowTrailingComma = false
    }

    /**
     * Returns the collected messages rather than throwing. Each step after the existence check
     * runs even when an earlier step failed, so one call can report structure, manifest, script
     * and config problems together.
     */
    fun validate(
        directory: AutomationScriptDirectory
    ): AutomationScriptValidationResult {

        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        // Nothing else can be checked without a root directory, so this is the only early return.
        // It yields exactly one error.
        if (!directory.exists()) {
            errors.add(
                "Package directory does not exist: ${directory.root.absolutePath}"
            )

            return AutomationScriptValidationResult(
                errors = errors,
                warnings = warnings
            )
        }

        validatePackageStructure(directory, errors)

        // Gives null for a missing, unreadable, blank or non-object file; only the last three
        // record an error inside readJsonFile.
        val manifestJson =
            readJsonFile(
                file = directory.manifest,
                name = "manifest.json",
                errors = errors
            )

        if (manifestJson != null) {
            validateManifest(
                manifest = manifestJson,
                directory = directory,
                errors = errors,
                warnings = warnings
            )
        }

        val scriptJson =
            readJsonFile(
                file = directory.script,
                name = "script.json",
                errors = errors
            )

        // Label that prefixes script errors: the manifest name if it is a non-blank primitive,
        // otherwise the directory ID. For example, {"name": "  "} falls back to scriptId. The name
        // is read without requireString, so a bad name is not reported a second time here.
        val scriptName =
            manifestJson
                ?.stringValue("name")
                ?.takeIf(String::isNotBlank)
                ?: directory.scriptId

        if (scriptJson != null) {
            validateScript(
                scriptJson = scriptJson,
                scriptName = scriptName,
                errors = errors,
                warnings = warnings
            )
        }

        // config.json is only checked for being a JSON object; its fields are not inspected.
        validateConfig(
            directory = directory,
            errors = errors
        )

        return AutomationScriptValidationResult(
            errors = errors,
            warnings = warnings
        )
    }

    /**
     * Each entry is checked on its own, so every missing piece is listed, not just the first.
     */
    private fun validatePackageStructure(
        directory: AutomationScriptDirectory,
        errors: MutableList<String>
    ) {

        if (!directory.root.isDirectory) {
            errors.add("Package root is not a directory.")
        }

        if (!directory.manifest.isFile) {
            errors.add("Missing required file: manifest.json")
        }

        if (!directory.script.isFile) {
            errors.add("Missing required file: script.json")
        }

        if (!directory.config.isFile) {
            errors.add("Missing required file: config.json")
        }

        if (!directory.assets.isDirectory) {
            errors.add("Missing required directory: assets/")
        }

        if (!directory.data.isDirectory) {
            errors.add("Missing required directory: data/")
        }

        if (!directory.logs.isDirectory) {
            errors.add("Missing required directory: logs/")
        }

        if (!directory.scripts.isDirectory) {
            errors.add("Missing required directory: scripts/")
        }
    }

    /**
     * Shared reader for manifest.json and script.json; name is used only in error messages.
     */
    private fun readJsonFile(
        file: File,
        name: String,
        errors: MutableList<String>
    ): JsonObject? {

        // A missing file was already reported by validatePackageStructure, so no error is added
        // here.
        if (!file.isFile) {
            return null
        }

        val content =
            try {
                file.readText(Charsets.UTF_8)
            } catch (throwable: Throwable) {

                errors.add(
                    "Unable to read $name: ${
                        throwable.message ?: "Unknown file error."
                    }"
                )

                return null
            }

        // Whitespace-only text gets its own message instead of a parser error.
        if (content.isBlank()) {
            errors.add("$name is empty.")
            return null
        }

        return try {

            val root = json.parseToJsonElement(content)

            // A valid array or scalar such as [] or 42 parses without error but is rejected here,
            // because the later checks look fields up by key.
            if (root !is JsonObject) {
                errors.add("$name root must be a JSON object.")
                null
            } else {
                root
            }
        } catch (throwable: SerializationException) {

            // Both exception types produce the same message; any other throwable propagates to
            // validate's caller.
            errors.add(
                "Invalid $name: ${
                    throwable.message ?: "Invalid JSON."
                }"
            )

            null

        } catch (throwable: IllegalArgumentException) {

            errors.add(
                "Invalid $name: ${
                    throwable.message ?: "Invalid JSON."
                }"
            )

            null
        }
    }

    /**
     * Each requireString call records its own error and returns null, so the checks that follow
     * still run and all field problems are listed in one pass.
     */
    private fun validateManifest(
        manifest: JsonObject,
        directory: AutomationScriptDirectory,
        errors: MutableList<String>,
        warnings: MutableList<String>
    ) {

        val id = manifest.requireString("id", errors)

        // A null id has already produced an error in requireString, so the mismatch check is
        // skipped. Example: id "shop-bot" inside directory "shop-bot-2" is an error.
        if (
            id != null &&
            id != directory.scriptId
        ) {

            errors.add(
                "Manifest ID '$id' does not match package directory ID '${directory.scriptId}'."
            )
        }

        manifest.requireString("author", errors)
        manifest.requireString("name", errors)
        manifest.requireString("version", errors)

        val sourceValue =
            manifest.requireString("source", errors)

        // The comparison is exact and case-sensitive against the enum constant names, so a value
        // that differs only in letter case fails. The message lists every accepted name.
        if (
            sourceValue != null &&
            ScriptSource.entries.none { source ->
                source.name == sourceValue
            }
        ) {

            errors.add(
                "Unsupported script source '$sourceValue'. " +
                    "Expected one of: ${
                        ScriptSource.entries.joinToString { source ->
                            source.name
                        }
                    }"
            )
        }

        // An absent key and a present value of the wrong type get different messages.
        val developer =
            manifest["developer"]

        if (developer == null) {

            errors.add(
                "Manifest field 'developer' is required."
            )

        } else if (developer !is JsonObject) {

            errors.add(
                "Manifest field 'developer' must be an object."
            )

        } else {

            // name and company must be non-blank. The other fields may be absent or JSON null, but
            // if present they must be quoted strings.
            developer.requireString("name", errors)
            developer.requireString("company", errors)

            developer.validateOptionalString("website", errors)
            developer.validateOptionalString("email", errors)
            developer.validateOptionalString("whatsapp", errors)
            developer.validateOptionalString("gender", errors)
            developer.validateOptionalString("dob", errors)
            developer.validateOptionalString("country", errors)
        }

        val login =
            manifest["login"]

        if (login == null) {

            errors.add(
                "Manifest field 'login' is required."
            )

        } else if (login !is JsonObject) {

            errors.add(
                "Manifest field 'login' must be an object."
            )

        } else {

            // Only the unquoted literals true and false are accepted. The string "true" is
            // rejected because booleanValueOrNull returns null for quoted values.
            val enabled =
                login["enabled"]

            if (enabled == null) {

                errors.add(
                    "Manifest field 'login.enabled' is required."
                )

            } else if (
                enabled !is JsonPrimitive ||
                enabled.booleanValueOrNull() == null
            ) {

                errors.add(
                    "Manifest field 'login.enabled' must be a boolean."
                )
            }

            // This is read even after a type error was recorded. An invalid value yields null, so
            // login_url is then not required, but the package already fails on that error.
            val loginEnabled =
                (enabled as? JsonPrimitive)?.booleanValueOrNull()

            // Only an explicit true makes login_url required. With false, login_url is not checked
            // at all.
            if (
                loginEnabled == true
            ) {

                login.requireString(
                    key = "login_url",
                    errors = errors
                )
            }

            // signup_url is checked whatever the value of enabled.
            login.validateOptionalString(
                key = "signup_url",
                errors = errors
            )
        }

        if (warnings.isNotEmpty()) {
        }
    }

    /**
     * An absent key or JSON null passes. Anything else must be a quoted string, so a number such
     * as 5, an array or an object is an error. The message names manifest.json because only
     * manifest fields use this check.
     */
    private fun JsonObject.validateOptionalString(
        key: String,
        errors: MutableList<String>
    ) {

        val value = this[key] ?: return

        if (
            value !is JsonNull &&
            (
                value !is JsonPrimitive ||
                    value.isString.not()
                )
        ) {

            errors.add(
                "manifest.json: field '$key' must be a string."
            )
        }
    }

    /**
     * Turns the already-parsed object back into text because ScriptDefinitionParser.parse takes a
     * JSON string. Any exception from encoding or parsing becomes one error prefixed with
     * scriptName, and the command check is then skipped.
     */
    private fun validateScript(
        scriptJson: JsonObject,
        scriptName: String,
        errors: MutableList<String>,
        warnings: MutableList<String>
    ) {

        val scriptContent =
            try {

                json.encodeToString(
                    JsonObject.serializer(),
                    scriptJson
                )

            } catch (throwable: Throwable) {

                errors.add(
                    "$scriptName: unable to serialize script JSON: ${
                        throwable.message ?: "Unknown error."
                    }"
                )

                return
            }

        val definition =
            try {
                ScriptDefinitionParser.parse(
                    jsonText = scriptContent
                )

        } catch (
            throwable: Throwable
        ) {
            errors.add(
                "$scriptName: ${
                    throwable.message ?: "Unable to parse script."
                }"
            )

            return
        }

        // A script that parses but defines no commands is still rejected.
        if (definition.commands.isEmpty()) {

            errors.add(
                "$scriptName does not contain any executable commands."
            )
        }
    }

    /**
     * Reads config.json on its own rather than through readJsonFile. Here every throwable from
     * parsing is caught and reported, not only serialization and argument errors.
     */
    private fun validateConfig(
        directory: AutomationScriptDirectory,
        errors: MutableList<String>
    ) {

        // A missing config is already reported by the structure check.
        if (!directory.config.isFile) {
            return
        }

        val content =
            try {
                directory.config.readText(
                    Charsets.UTF_8
                )
            } catch (
                throwable: Throwable
            ) {
                errors.add(
                    "Unable to read config.json: ${
                        throwable.message ?: "Unknown file error."
                    }"
                )

                return
            }

        if (content.isBlank()) {
            errors.add(
                "config.json is empty."
            )

            return
        }

        try {

            val root =
                json.parseToJsonElement(content)

            if (root !is JsonObject) {
                errors.add(
                    "config.json root must be a JSON object."
                )
            }
        } catch (
            throwable: Throwable
        ) {
            errors.add(
                "Invalid config.json: ${
                    throwable.message ?: "Invalid JSON."
                }"
            )
        }
    }

    /**
     * Returns the text content, or null after recording exactly one error. JSON null is a
     * JsonPrimitive with null content, so it is reported as empty. A number such as 1 passes as
     * "1" because contentOrNull does not require quotes.
     */
    private fun JsonObject.requireString(
        key: String,
        errors: MutableList<String>
    ): String? {

        val element = this[key]

        if (element == null) {
            errors.add(
                "manifest.json: missing required field '$key'."
            )
            return null
        }

        if (element !is JsonPrimitive) {
            errors.add(
                "manifest.json: field '$key' must be a string."
            )
            return null
        }

        val value =
            element.contentOrNull

        if (value.isNullOrBlank()) {
            errors.add(
                "manifest.json: field '$key' cannot be empty."
            )
            return null
        }

        return value
    }

    /**
     * Lookup that reports nothing: a missing key or a non-primitive value gives null.
     */
    private fun JsonObject.stringValue(
        key: String
    ): String? {

        val element =
            this[key] as? JsonPrimitive ?: return null

        return element.contentOrNull
    }

    /**
     * Only unquoted literals count: true and false become booleans, while a quoted "true" or any
     * other content gives null.
     */
    private fun JsonPrimitive.booleanValueOrNull(): Boolean? {

        if (isString) {
            return null
        }

        return when (
            contentOrNull
        ) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }
}
