/*
 * Turns a script name into a parsed script read from a JSON file, records it in the script
 * registry and registers the functions it defines. load checks the name, the file and its content
 * in turn, and any exception along the way becomes a Failure instead of escaping; loadIfNeeded
 * returns the registered copy when the name is already known. Functions are found in two passes
 * over the commands, and unload reverses a load by dropping the script and every function name its
 * function_start commands carry.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.parser.ScriptCommand
import com.zalrelia.browser.automation.parser.ScriptDefinition
import java.io.File

class ScriptLoader(
    private val scriptDirectory: File,
    private val scriptRegistry: ScriptRegistry,
    val functionRegistry: FunctionRegistry,
    private val parser: (String) -> ScriptDefinition
) {

    /**
     * AlreadyLoaded comes only from loadIfNeeded and means no file was read and no functions were
     * registered again; Failure may carry the exception that caused it.
     */
    sealed class LoadResult {
        data class Success(
            val scriptName: String,
            val file: File,
            val commandCount: Int,
            val functionNames: Set<String>,
            val script: ScriptDefinition
        ) : LoadResult()

        data class AlreadyLoaded(
            val scriptName: String,
            val commandCount: Int,
            val script: ScriptDefinition
        ) : LoadResult()

        data class Failure(
            val message: String,
            val cause: Throwable? = null
        ) : LoadResult()
    }

    fun load(scriptName: String): LoadResult {
        return try {
            val normalizedName = normalizeScriptName(scriptName)

            if (normalizedName.isBlank()) {
                return LoadResult.Failure("Script name cannot be empty.")
            }

            // The name must start with a letter or underscore and hold only letters, digits and
            // underscores, so values such as "../x" or "my-script" fail and the file is always
            // looked up directly in scriptDirectory.
            if (!isValidScriptName(normalizedName)) {
                return LoadResult.Failure("Invalid script name: $normalizedName")
            }

            val scriptFile = File(scriptDirectory, "$normalizedName.json")

            if (!scriptFile.exists()) {
                return LoadResult.Failure("Script file not found: ${scriptFile.absolutePath}")
            }

            if (!scriptFile.isFile) {
                return LoadResult.Failure("Script path is not a file: ${scriptFile.absolutePath}")
            }

            val scriptJson = scriptFile.readText(Charsets.UTF_8)

            if (scriptJson.isBlank()) {
                return LoadResult.Failure("Script file is empty: ${scriptFile.name}")
            }

            // A parser exception is reported through the catch below with its own message.
            val script = parser(scriptJson)

            if (script.commands.isEmpty()) {
                return LoadResult.Failure("Script contains no commands: ${scriptFile.name}")
            }

            scriptRegistry.register(
                name = normalizedName,
                script = script
            )

            val registeredFunctions = registerFunctions(
                script = script)

            LoadResult.Success(
                scriptName = normalizedName,
                file = scriptFile,
                commandCount = script.commands.size,
                functionNames = registeredFunctions,
                script = script
            )
        } catch (throwable: Throwable) {
            LoadResult.Failure(
                message = throwable.message ?: "Failed to load script: $scriptName",
                cause = throwable
            )
        }
    }

    /**
     * Example: commands function_start f, click f, type f, function_end f give f the body [click,
     * type]. Names are collected in the order their function_start first appears, so a repeated
     * start adds no second entry, and commands naming a function with no valid function_start are
     * dropped.
     */
    private fun registerFunctions(
        script: ScriptDefinition
    ): Set<String> {
        val functions = linkedMapOf<String, MutableList<ScriptCommand>>()

        script.commands.forEach { command ->
            if (!command.type.equals("function_start", ignoreCase = true)) {
                return@forEach
            }

            // The parameter value is stringified, so a numeric name such as 1 becomes "1" and then
            // fails the name check.
            val functionName = command.parameters["function_name"]
                ?.toString()
                ?.trim()
                ?: return@forEach

            if (functionName.isNotBlank() && isValidFunctionName(functionName)) {
                functions.getOrPut(functionName) {
                    mutableListOf()
                }
            }
        }

        // A command belongs to a function body when it carries that function's name.
        script.commands.forEach { command ->
            if (
                command.type.equals("function_start", ignoreCase = true) ||
                command.type.equals("function_end", ignoreCase = true)
            ) {
                return@forEach
            }

            val functionName = command.parameters["function_name"]
                ?.toString()
                ?.trim()
                ?: return@forEach

            if (functionName.isBlank()) {
                return@forEach
            }

            val currentFunction =
                functions[functionName]

            currentFunction?.add(command)
        }

        // A function whose start was found but whose body stayed empty is neither registered nor
        // returned.
        functions.forEach { (functionName, body) ->
            if (body.isNotEmpty()) {
                functionRegistry.register(
                    functionName,
                    body
                )
            }
        }

        return functions
            .filter { (_, body) ->
                body.isNotEmpty()
            }
            .keys
    }

    /**
     * On a registry hit the file is not read and the name is not validated.
     */
    fun loadIfNeeded(scriptName: String): LoadResult {
        val normalizedName = normalizeScriptName(scriptName)

        if (scriptRegistry.contains(normalizedName)) {
            val existingScript = scriptRegistry.get(normalizedName)
                ?: return LoadResult.Failure("Script registry is inconsistent: $normalizedName")

            return LoadResult.AlreadyLoaded(
                scriptName = normalizedName,
                commandCount = existingScript.commands.size,
                script = existingScript
            )
        }

        // load normalizes again, so a name like "x.json.json" is looked up in the registry as
        // "x.json" but loaded as "x".
        return load(normalizedName)
    }

    fun unload(scriptName: String): Boolean {
        val normalizedName = normalizeScriptName(scriptName)

        val script = scriptRegistry.remove(normalizedName)

        if (script == null) {
            return false
        }

        // Removal goes by name alone, so it drops whatever function currently has that name in the
        // registry.
        removeFunctions(script)

        return true
    }

    /**
     * No name validation here, unlike registerFunctions, so every non-blank function_start name is
     * removed.
     */
    private fun removeFunctions(script: ScriptDefinition) {
        script.commands.forEach { command ->
            if (!command.type.equals("function_start", ignoreCase = true)) {
                return@forEach
            }

            val functionName = command.parameters["function_name"]
                ?.toString()
                ?.trim()
                ?: return@forEach

            if (functionName.isNotBlank()) {
                functionRegistry.remove(functionName)
            }
        }
    }

    private fun isValidScriptName(name: String): Boolean {
        return name.matches(Regex("^[A-Za-z_][A-Za-z0-9_]*$"))
    }

    private fun isValidFunctionName(name: String): Boolean {
        return name.matches(Regex("^[A-Za-z_][A-Za-z0-9_]*$"))
    }

    /**
     * Strips a single, case-sensitive .json suffix: "a.json" becomes "a", while "a.JSON" keeps its
     * dot and later fails isValidScriptName.
     */
    private fun normalizeScriptName(name: String): String {
        return name
            .trim()
            .removeSuffix(".json")
    }
}
