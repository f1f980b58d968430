/*
 * Creates a new automation script from builder form input. It trims and checks the required name,
 * version and developer name, gets an id and a directory from script storage, and writes the
 * manifest, script and config files. It then reads the manifest back, registers the script with
 * AutomationManager and records it in builder history. All of this runs inside runCatching, so
 * callers receive a Result holding the new id. Once the directory exists, any later exception
 * calls delete on it and is rethrown, so onFailure logs it.
 */
package com.zalrelia.browser.automation.builder.manager

import android.content.Context
import android.util.Log
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manifest.DeveloperInfo
import com.zalrelia.browser.automation.manifest.LoginConfig
import com.zalrelia.browser.automation.manifest.ScriptManifest
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.storage.AutomationScriptStorage

class ScriptBuilderManager(
    context: Context
) {

    private val appContext = context.applicationContext

    /**
     * Both helpers are built from the application context, and each ScriptBuilderManager creates
     * its own storage and history instances.
     */
    private val storage = AutomationScriptStorage(appContext)

    private val historyManager = BuilderHistoryManager(appContext)

    /**
     * Optional text fields become null when they are missing or blank after trimming, so the
     * manifest never stores whitespace-only values. loginEnabled is kept as given, even when both
     * login URLs end up null.
     */
    suspend fun createScript(
        name: String,
        version: String,
        developerName: String,
        company: String? = null,
        website: String? = null,
        email: String? = null,
        whatsapp: String? = null,
        gender: String? = null,
        dob: String? = null,
        country: String? = null,
        loginEnabled: Boolean = false,
        loginUrl: String? = null,
        signupUrl: String? = null
    ): Result<String> {
        // runCatching is inline, so the validation returns below leave createScript itself, not
        // just the lambda.
        return runCatching {

            // For example, "  My Script " becomes "My Script", while "   " becomes empty and fails
            // the check below.
            val cleanName =
                name.trim()

            val cleanVersion =
                version.trim()

            val cleanDeveloperName =
                developerName.trim()

            // Validation failures are returned directly without logging
            if (
                cleanName.isBlank()
            ) {
                return Result.failure(
                    IllegalArgumentException(
                        "Script name cannot be empty."
                    )
                )
            }

            if (
                cleanVersion.isBlank()
            ) {
                return Result.failure(
                    IllegalArgumentException(
                        "Script version cannot be empty."
                    )
                )
            }

            if (
                cleanDeveloperName.isBlank()
            ) {
                return Result.failure(
                    IllegalArgumentException(
                        "Developer name cannot be empty."
                    )
                )
            }

            // The id is derived from the cleaned name by storage, and its directory is created
            // before any file is written.
            val scriptId =
                storage.generateScriptId(
                    cleanName
                )

            val directory =
                storage.createWithId(
                    scriptId = scriptId
                )

            // Every step after the directory is created sits inside this try, so a failure at any
            // of them reaches the delete call in catch.
            try {

                val manifest =
                    ScriptManifest(

                        id =
                            scriptId,

                        author =
                            cleanDeveloperName,

                        name =
                            cleanName,

                        version =
                            cleanVersion,

                        source =
                            ScriptSource.CREATED,

                        developer =
                            DeveloperInfo(

                                name =
                                    cleanDeveloperName,

                                company =
                                    company
                                        ?.trim()
                                        ?.takeIf {
                                            it.isNotBlank()
                                        },

                                website =
                                    website
                                        ?.trim()
                                        ?.takeIf {
                                            it.isNotBlank()
                                        },

                                email =
                                    email
                                        ?.trim()
                                        ?.takeIf {
                                            it.isNotBlank()
                                        },

                                whatsapp =
                                    whatsapp
                                        ?.trim()
                                        ?.takeIf {
                                            it.isNotBlank()
                                        },

                                gender =
                                    gender
                                        ?.trim()
                                        ?.takeIf {
                                            it.isNotBlank()
                                        },

                                dob =
                                    dob
                                        ?.trim()
                                        ?.takeIf {
                                            it.isNotBlank()
                                        },

                                country =
                                    country
                                        ?.trim()
                                        ?.takeIf {
                                            it.isNotBlank()
                                        }
                            ),

                        login =
                            LoginConfig(

                                enabled =
                                    loginEnabled,

                                loginUrl =
                                    loginUrl
                                        ?.trim()
                                        ?.takeIf {
                                            it.isNotBlank()
                                        },

                                signupUrl =
                                    signupUrl
                                        ?.trim()
                                        ?.takeIf {
                                            it.isNotBlank()
                                        }
                            )
                    )

                // Validation runs before the first write, so a manifest it rejects is never
                // written.
                manifest.validate()

                storage.writeManifest(
                    directory = directory,
                    manifest = manifest
                )

                storage.writeScript(
                    directory = directory,
                    content = createInitialScript()
                )

                storage.writeConfig(
                    directory = directory,
                    content = createInitialConfig()
                )

                // The manifest is read back from storage instead of reusing the in-memory object,
                // so the script is built from what was persisted. A null read counts as a failure.
                val persistedManifest =
                    storage.readManifest(
                        directory =
                            directory
                    ) ?: throw IllegalStateException(
                        "Created manifest could not be read."
                    )

                // New scripts are registered disabled, so enabling them is left to a separate
                // step.
                val script =
                    AutomationScript.fromManifest(
                        manifest =
                            persistedManifest,

                        directory =
                            directory,

                        enabled =
                            false
                    )

                // A false result from install is turned into an exception so that it reaches the
                // cleanup in catch, like any other failure.
                val installed =
                    AutomationManager
                        .install(script)

                if (!installed) {
                    throw IllegalStateException(
                        "Script could not be registered " +
                                "with AutomationManager."
                    )
                }

                // History is recorded only after registration succeeds, and it uses the id, name
                // and version of the script built from the re-read manifest.
                historyManager.add(
                    scriptId = script.id,
                    name = script.name,
                    version = script.version
                )

                Log.d(
                    "PBX_AUTOMATION",
                    "Script Builder created script: " +
                            script.id
                )

                // This id becomes the runCatching value, so the caller receives Result.success
                // with the new script id.
                script.id
            } catch (
                error: Throwable
            ) {

                // The error is rethrown unchanged after the delete call, so runCatching captures
                // it, onFailure logs it and the returned Result carries it.
                directory.delete()

                throw error
            }
        }.onFailure { error ->

            Log.e(
                "PBX_AUTOMATION",
                "Failed to create script.",
                error
            )
        }
    }

    /**
     * The starting script holds format version 1 with an empty action list. trimIndent drops the
     * first and last blank lines and the shared indentation, so the JSON starts at column zero.
     */
    private fun createInitialScript(): String {

        return """
        {
            "version": 1,
            "actions": []
        }
        """.trimIndent()
    }

    /**
     * The starting config holds only the format version and is trimmed the same way as the script.
     */
    private fun createInitialConfig(): String {

        return """
        {
            "version": 1
        }
        """.trimIndent()
    }
}
