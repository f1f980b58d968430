/*
 * Runs one script end to end against a live BrowserTab. It reads automation/test_script.json from
 * the app assets, parses it with ScriptDefinitionParser, and builds a temporary package directory
 * in the cache holding a generated manifest and a copy of the script. It then creates a run log,
 * builds the runtime components through ScriptRuntimeFactory and executes the parsed definition
 * with their commandReader. Each step needs the one before it; any failure is logged and ends run
 * without rethrowing, and the result, runtime status and current command number are only logged.
 * Because run is a suspend function, it must be called from a coroutine.
 */
package com.zalrelia.browser.automation.test

import android.content.Context
import android.util.Log
import com.zalrelia.browser.automation.manifest.ManifestParser
import com.zalrelia.browser.automation.parser.ScriptDefinitionParser
import com.zalrelia.browser.automation.runtime.ScriptRuntimeFactory
import com.zalrelia.browser.automation.storage.AutomationScriptDirectory
import com.zalrelia.browser.automation.storage.AutomationScriptLogDirectory
import com.zalrelia.browser.browser.tab.BrowserTab
import java.io.File

object ScriptRuntimeTest {

    private const val TAG =
        "PBX-SCRIPT-RUNTIME-TEST"

    private const val TEST_ASSET =
        "automation/test_script.json"

    suspend fun run(
        context: Context,
        tab: BrowserTab
    ) {

        Log.d(
            TAG,
            "========================================"
        )

        Log.d(
            TAG,
            "SCRIPT RUNTIME TEST START"
        )

        Log.d(
            TAG,
            "========================================"
        )

        // use closes the asset reader even if readText throws; a missing asset or a read error
        // lands in the catch and ends the test before anything is written to disk.
        val scriptJson =
            try {

                context.assets.open(
                    TEST_ASSET
                ).bufferedReader().use {

                    it.readText()
                }

            } catch (
                error: Throwable
            ) {

                Log.e(
                    TAG,
                    "Unable to read test_script.json.",
                    error
                )

                return
            }

        Log.d(
            TAG,
            "Test script loaded."
        )

        // The definition parsed here is the one executed later; the same text is also written to
        // script.json, so the package directory and the run hold the same content.
        val definition =
            try {

                ScriptDefinitionParser.parse(
                    scriptJson
                )

            } catch (
                error: Throwable
            ) {

                Log.e(
                    TAG,
                    "ScriptDefinitionParser failed.",
                    error
                )

                return
            }

        Log.d(
            TAG,
            "Parsed command count = " +
                    definition.commands.size
        )

        definition.commands.forEachIndexed { index, command ->

            Log.d(
                TAG,
                "Command #${index + 1} type=${command.type} " +
                        "status=${command.status} " +
                        "label=${command.label} " +
                        "variable=${command.variable} " +
                        "parameters=${command.parameters}"
            )
        }

        val testDirectory =
            File(
                context.cacheDir,
                "automation_runtime_test"
            )

        // Clearing the directory removes files from an earlier run; if deletion leaves the
        // directory in place, mkdirs returns false and the test stops.
        if (testDirectory.exists()) {

            testDirectory.deleteRecursively()
        }

        if (testDirectory.mkdirs().not()) {

            Log.e(
                TAG,
                "Unable to create test script directory."
            )

            return
        }

        val scriptsDirectory =
            File(
                testDirectory,
                "scripts"
            )

        // This directory starts empty and is handed to the factory as the location for
        // sub-scripts.
        if (scriptsDirectory.mkdirs().not()) {

            Log.e(
                TAG,
                "Unable to create test scripts directory."
            )

            return
        }

        val manifestFile =
            File(
                testDirectory,
                "manifest.json"
            )

        // The manifest is written to disk and read back through ManifestParser, so it is loaded
        // from a file; its name field then names the log directory and the script passed to
        // execute.
        manifestFile.writeText(

            """
            {
              "id": "runtime_test",
              "author": "PBX Runtime Test",
              "name": "runtime_test",
              "version": "1.0",
              "source": "CREATED",
              "developer": {
                "name": "PBX Runtime Test",
                "company": "PBX",
                "website": "https://example.com"
              },
              "login": {
                "enabled": false,
                "login_url": "",
                "signup_url": ""
              }
            }
            """.trimIndent()
        )

        val manifest =
            try {

                ManifestParser().parse(
                    manifestFile
                )

            } catch (
                error: Throwable
            ) {

                Log.e(
                    TAG,
                    "ManifestParser failed.",
                    error
                )

                return
            }

        Log.d(
            TAG,
            "Manifest loaded."
        )

        val scriptFile =
            File(
                testDirectory,
                "script.json"
            )

        scriptFile.writeText(
            scriptJson
        )

        // Log files are placed through an AutomationScriptDirectory built from the test directory
        // and the parsed manifest.name.
        val logDirectory =
            AutomationScriptLogDirectory(
                AutomationScriptDirectory(
                    testDirectory,
                    manifest.name
                )
            )

        // The run log is created before the runtime, since the factory takes it as an
        // argument.
        val runLog =
            logDirectory.createRunLog()

        val runtimeComponents =
            try {

                // scriptParser receives ScriptDefinitionParser::parse as a function reference, the
                // same parser used for the main script above.
                ScriptRuntimeFactory().create(
                    browserTab =
                        tab,
                    scriptDirectory =
                        testDirectory,
                    manifest =
                        manifest,
                    scriptDirectoryForSubScripts =
                        scriptsDirectory,
                    scriptParser =
                        ScriptDefinitionParser::parse,
                    automationLogFile =
                        runLog
                )

            } catch (
                error: Throwable
            ) {

                Log.e(
                    TAG,
                    "ScriptRuntimeFactory failed.",
                    error
                )

                return
            }

        Log.d(
            TAG,
            "Runtime created successfully."
        )

        val result =
            try {

                // Only the definition and the script name are passed here; the tab, the
                // directories and the run log were bound into the components by the factory.
                runtimeComponents
                    .commandReader
                    .execute(
                        script =
                            definition,
                        scriptName =
                            manifest.name
                    )

            } catch (
                error: Throwable
            ) {

                Log.e(
                    TAG,
                    "CommandReader execution failed.",
                    error
                )

                return
            }

        Log.d(
            TAG,
            "========================================"
        )

        Log.d(
            TAG,
            "SCRIPT RESULT"
        )

        Log.d(
            TAG,
            "Result = $result"
        )

        // These reads come after execute returns, so they report the state the run left behind.
        Log.d(
            TAG,
            "State = ${runtimeComponents.state.status}"
        )

        Log.d(
            TAG,
            "Current command = " +
                    runtimeComponents
                        .state
                        .currentCommandNumber()
        )

        Log.d(
            TAG,
            "========================================"
        )
    }
}
