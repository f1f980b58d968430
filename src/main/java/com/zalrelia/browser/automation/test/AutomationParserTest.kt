/*
 * Feeds a fixed seven-action JSON script to CommandParser.parse and reports each check through
 * Logcat under one tag, without throwing or returning a result. run() parses once, prints every
 * command and compares the count with five. It then runs four checks that read commands by
 * position: 0 for the default status, 2 for the disabled status, and 3 for the variable and for
 * the method and url parameters. These position checks hold only if parsing keeps the first four
 * entries in their order. If parsing crashes, run logs the error and stops early.
 */
package com.zalrelia.browser.automation.test

import android.util.Log
import com.zalrelia.browser.automation.parser.CommandParser
import com.zalrelia.browser.automation.parser.CommandStatus
import com.zalrelia.browser.automation.parser.ScriptCommand

object AutomationParserTest {

    private const val TAG = "PBX-PARSER-TEST"

    fun run() {

        Log.d(TAG, "========================================")
        Log.d(TAG, "PBX AUTOMATION PARSER TEST")
        Log.d(TAG, "========================================")

        // The seven entries cover an omitted status, explicit enabled and disabled values, an
        // http_request with a variable, an unrecognised status value, a find_element without a
        // variable and an entry with no type; five of them are expected to come back as commands.
        val json = """
            {
                "actions": [

                    {
                        "type": "navigate",
                        "url": "https://google.com"
                    },

                    {
                        "status": "enabled",
                        "label": "Click login",
                        "type": "click",
                        "selector": "#login"
                    },

                    {
                        "status": "disabled",
                        "label": "Skip this command",
                        "type": "click",
                        "selector": "#skip"
                    },

                    {
                        "label": "Get video task",
                        "type": "http_request",
                        "variable": "video_task",
                        "method": "GET",
                        "url": "https://server/task"
                    },

                    {
                        "status": "active",
                        "label": "Invalid status",
                        "type": "click",
                        "selector": "#invalid"
                    },

                    {
                        "label": "Missing variable",
                        "type": "find_element",
                        "selector": "#search"
                    },

                    {
                        "status": "enabled",
                        "label": "Missing type"
                    }

                ]
            }
        """.trimIndent()

        // Throwable is caught so that even errors thrown inside the parser are logged instead of
        // reaching the caller; run then returns and no checks are made.
        val result =
            try {
                CommandParser.parse(json)
            } catch (e: Throwable) {

                Log.e(TAG, "Parser crashed", e)

                return
            }

        Log.d(TAG, "Parsed command count = ${result.commands.size}")

        result.commands.forEachIndexed { index, command ->

            printCommand(index + 1, command)
        }

        // Only the count is compared here, not which two entries were dropped, and the per-index
        // checks below still run after a mismatch.
        if (result.commands.size == 5) {

            Log.d(TAG, "RESULT → SUCCESS")

        } else {

            Log.e(TAG, "RESULT → FAILED")
            Log.e(TAG, "Expected commands = 5")
            Log.e(TAG, "Actual commands = ${result.commands.size}")
        }

        testDefaultStatus(result.commands)

        testDisabledStatus(result.commands)

        testVariable(result.commands)

        testParameters(result.commands)

        Log.d(TAG, "========================================")
        Log.d(TAG, "PARSER TEST FINISHED")
        Log.d(TAG, "========================================")
    }

    /**
     * Logs one command's status, label, type and variable, then each parameter as key = value,
     * with an empty line first to separate commands in the log.
     */
    private fun printCommand(
        number: Int,
        command: ScriptCommand
    ) {

        Log.d(TAG, "")
        Log.d(TAG, "Command $number")

        Log.d(TAG, "status = ${command.status}")
        Log.d(TAG, "label = ${command.label}")
        Log.d(TAG, "type = ${command.type}")
        Log.d(TAG, "variable = ${command.variable}")

        Log.d(TAG, "parameters:")

        command.parameters.forEach { (key, value) ->

            Log.d(TAG, "$key = $value")
        }
    }

    /**
     * Checks that the navigate entry, which has no status field, comes back as
     * CommandStatus.ENABLED.
     */
    private fun testDefaultStatus(
        commands: List<ScriptCommand>
    ) {

        // getOrNull keeps a short list from throwing; a missing command makes the ?. chain yield
        // null, which is not ENABLED, so FAILED is logged.
        val navigate = commands.getOrNull(0)

        if (navigate?.status == CommandStatus.ENABLED) {

            Log.d(
                TAG,
                "Default status test → SUCCESS"
            )

        } else {

            Log.e(
                TAG,
                "Default status test → FAILED"
            )
        }
    }

    private fun testDisabledStatus(
        commands: List<ScriptCommand>
    ) {

        // Index 2 is the entry marked disabled, so this check also requires that disabled entries
        // stay in the list and are not filtered out.
        val disabled = commands.getOrNull(2)

        if (disabled?.status ==
            CommandStatus.DISABLED
        ) {

            Log.d(
                TAG,
                "Disabled status test → SUCCESS"
            )

        } else {

            Log.e(
                TAG,
                "Disabled status test → FAILED"
            )
        }
    }

    private fun testVariable(
        commands: List<ScriptCommand>
    ) {

        // Index 3 is the http_request entry, and its variable field is expected to reach
        // ScriptCommand.variable.
        val httpRequest = commands.getOrNull(3)

        if (
            httpRequest?.variable ==
            "video_task"
        ) {

            Log.d(
                TAG,
                "Variable test → SUCCESS"
            )

        } else {

            Log.e(
                TAG,
                "Variable test → FAILED"
            )
        }
    }

    private fun testParameters(
        commands: List<ScriptCommand>
    ) {

        val httpRequest =
            commands.getOrNull(3)

        // This expects the request's method and url fields to appear in the parameters map as
        // strings; both must match for SUCCESS, and a missing command or key gives null and fails.
        val method =
            httpRequest?.parameters?.get(
                "method"
            )

        val url =
            httpRequest?.parameters?.get(
                "url"
            )

        if (
            method == "GET" &&
            url == "https://server/task"
        ) {

            Log.d(
                TAG,
                "Parameters test → SUCCESS"
            )

        } else {

            Log.e(
                TAG,
                "Parameters test → FAILED"
            )
        }
    }
}
