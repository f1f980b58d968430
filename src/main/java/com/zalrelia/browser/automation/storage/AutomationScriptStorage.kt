/*
 * Stores automation script packages as directories under the app's files directory and reads and
 * writes their manifest, script and config files. Each package is addressed by a script ID. The ID
 * is checked for path separators and dot sequences before a directory object is built from it, so
 * lookups stay inside scriptsRoot. Creation, lookup, listing and deletion go through
 * AutomationScriptDirectory. Writes require the package directory to exist already. Manifest read
 * failures are logged and turned into null, while script and config reads let I/O exceptions reach
 * the caller.
 */
package com.zalrelia.browser.automation.storage

import android.content.Context
import android.util.Log
import com.zalrelia.browser.automation.manifest.ManifestParser
import com.zalrelia.browser.automation.manifest.ScriptManifest
import java.io.File
import org.json.JSONObject

/**
 * Primary persistence layer for Automation Script packages.
 *
 * All scripts are isolated beneath:
 *  filesDir/scripts/<script_id>/
 */
class AutomationScriptStorage(
    context: Context
) {

    /**
     * Parent of every package; the init block creates it if it is missing.
     */
    val scriptsRoot =
        File(
            context.filesDir,
            SCRIPTS_DIRECTORY
        )

    init {

        if (
            scriptsRoot.exists().not()
        ) {
            scriptsRoot.mkdirs()
        }
    }

    fun getRootDirectory(): File =
        scriptsRoot

    /**
     * Generates and returns a unique script ID.
     */
    fun generateScriptId(
        scriptName: String
    ): String =
        AutomationScriptDirectory.generateUniqueId(
            displayName =
                scriptName,

            orchestrationRoot =
                scriptsRoot
        )

    /**
     * Creates a newly generated automation script package.
     */
    fun create(
        scriptName: String
    ): AutomationScriptDirectory =

        createWithId(
            generateScriptId(
                scriptName
            )
        )

    /**
     * Creates a script package using a pre-generated ID.
     */
    fun createWithId(
        scriptId: String
    ): AutomationScriptDirectory {

        // Runs before any File is built, so an ID such as ../x cannot resolve outside scriptsRoot.
        requireValidScriptId(
            scriptId
        )

        val directory =
            AutomationScriptDirectory(
                orchestrationRoot =
                    scriptsRoot,

                scriptId =
                    scriptId
            )

        // An existing ID is never reused. Calling this twice with the same ID throws on the second
        // call instead of returning the first directory.
        if (directory.exists()) {

            throw IllegalStateException(
                "Automation script already exists: $scriptId"
            )
        }

        // A false result from create() becomes an exception, so a directory is returned only when
        // its create() call reported success.
        if (
            directory.create().not()
        ) {

            throw IllegalStateException(
                "Failed to create automation script directory: $scriptId"
            )
        }

        return directory
    }

    /**
     * Returns an existing script directory if present.
     */
    fun getDirectory(
        scriptId: String
    ): AutomationScriptDirectory? {

        // Bad IDs throw IllegalArgumentException rather than giving null. exists, findManifest and
        // delete call this method, so they throw on such IDs too.
        requireValidScriptId(
            scriptId
        )

        val directory =
            AutomationScriptDirectory(
                orchestrationRoot =
                    scriptsRoot,

                scriptId =
                    scriptId
            )

        return if (
            directory.exists()
        ) {
            directory
        } else {
            null
        }
    }

    /**
     * Returns true if the specified script exists.
     */
    fun exists(
        scriptId: String
    ): Boolean =

        getDirectory(
            scriptId
        ) != null

    /**
     * Writes a manifest to the script package.
     */
    fun writeManifest(
        directory: AutomationScriptDirectory,
        manifest: ScriptManifest
    ) {

        // Writing needs an existing package; check throws IllegalStateException otherwise, so
        // createWithId has to come first.
        requireDirectory(
            directory
        )

        // Stops one package's manifest from being written into another's directory. A mismatch
        // throws IllegalArgumentException before anything is written.
        require(
            manifest.id ==
                directory.scriptId
        ) {
            "Manifest ID does not match script directory ID."
        }

        // Runs before serializing, so the file is written only if validate returns normally.
        manifest.validate()

        // The key names are the ones AutomationScriptPackageValidator checks, including the
        // snake_case login_url and signup_url. org.json's put removes a key whose value is null,
        // so null fields are left out of the file; the validator accepts absent optional fields.
        val json =
            JSONObject().apply {

                put(
                    "id",
                    manifest.id
                )

                put(
                    "author",
                    manifest.author
                )

                put(
                    "name",
                    manifest.name
                )

                put(
                    "version",
                    manifest.version
                )

                put(
                    "source",
                    manifest.source.name
                )

                put(
                    "developer",
                    JSONObject().apply {

                        put(
                            "name",
                            manifest.developer.name
                        )

                        put(
                            "company",
                            manifest.developer.company
                        )

                        put(
                            "website",
                            manifest.developer.website
                        )

                        put(
                            "email",
                            manifest.developer.email
                        )

                        put(
                            "whatsapp",
                            manifest.developer.whatsapp
                        )

                        put(
                            "gender",
                            manifest.developer.gender
                        )

                        put(
                            "dob",
                            manifest.developer.dob
                        )

                        put(
                            "country",
                            manifest.developer.country
                        )
                    }
                )

                put(
                    "login",
                    JSONObject().apply {

                        put(
                            "enabled",
                            manifest.login.enabled
                        )

                        put(
                            "login_url",
                            manifest.login.loginUrl
                        )

                        put(
                            "signup_url",
                            manifest.login.signupUrl
                        )
                    }
                )
            }

        // Written with four spaces of indentation per level.
        writeText(
            directory.manifest,
            json.toString(4)
        )
    }

    /**
     * Reads the manifest from the package.
     */
    fun readManifest(
        directory: AutomationScriptDirectory
    ): ScriptManifest? {

        // A missing file gives null without logging. Parse failures are logged below and also give
        // null, so callers cannot tell the two cases apart.
        if (
            directory.manifest.isFile.not()
        ) {
            return null
        }

        return try {

            // A new parser instance is created for each read.
            ManifestParser().parse(
                directory.manifest
            )

        } catch (
            throwable: Throwable
        ) {

            Log.e(
                "PBX_AUTOMATION",
                "Failed to read manifest: " +
                    directory.manifest.absolutePath,
                throwable
            )

            null
        }
    }

    /**
     * Writes the automation script JSON.
     */
    fun writeScript(
        directory: AutomationScriptDirectory,
        content: String
    ) {

        requireDirectory(
            directory
        )

        writeText(
            directory.script,
            content
        )
    }

    /**
     * Reads automation script JSON.
     */
    fun readScript(
        directory: AutomationScriptDirectory
    ): String? {

        if (
            directory.script.isFile.not()
        ) {
            return null
        }

        // Unlike readManifest, read errors here are not caught and reach the caller.
        return directory.script.readText(
            Charsets.UTF_8
        )
    }

    /**
     * Writes package configuration.
     */
    fun writeConfig(
        directory: AutomationScriptDirectory,
        content: String
    ) {

        requireDirectory(
            directory
        )

        writeText(
            directory.config,
            content
        )
    }

    /**
     * Reads package configuration.
     */
    fun readConfig(
        directory: AutomationScriptDirectory
    ): String? {

        if (
            directory.config.isFile.not()
        ) {
            return null
        }

        // As with readScript, an I/O failure propagates instead of giving null.
        return directory.config.readText(
            Charsets.UTF_8
        )
    }

    /**
     * Returns all stored automation script directories.
     */
    fun listDirectories():
        List<AutomationScriptDirectory> {

        // listFiles returns null when the root is missing or cannot be read; that case becomes an
        // empty list.
        val directories =
            scriptsRoot.listFiles()
                ?: return emptyList()

        // Only subdirectories for which AutomationScriptDirectory reports isValid are kept. Folder
        // names are used as IDs without passing through requireValidScriptId.
        return directories
            .filter(
                File::isDirectory
            )
            .map { directory ->

                AutomationScriptDirectory(
                    orchestrationRoot =
                        scriptsRoot,

                    scriptId =
                        directory.name
                )
            }
            .filter(
                AutomationScriptDirectory::isValid
            )
    }

    /**
     * Returns all stored manifests.
     */
    fun listManifests():
        List<ScriptManifest> =

        listDirectories().mapNotNull { directory ->

            readManifest(
                directory
            )
        }

    /**
     * Finds a manifest by script ID.
     */
    fun findManifest(
        scriptId: String
    ): ScriptManifest? {

        // A bad ID throws from getDirectory; a well-formed ID with no package gives null.
        val directory =
            getDirectory(
                scriptId
            ) ?: return null

        return readManifest(
            directory
        )
    }

    /**
     * Deletes an automation script package.
     */
    fun delete(
        scriptId: String
    ): Boolean {

        // A missing package returns false without touching the disk; otherwise the result is
        // whatever directory.delete() reports.
        val directory =
            getDirectory(
                scriptId
            ) ?: return false

        return directory.delete()
    }

    /**
     * Shared guard for every write, which throws IllegalStateException when the package is absent.
     */
    private fun requireDirectory(
        directory: AutomationScriptDirectory
    ) {

        check(
            directory.exists()
        ) {
            "Script directory does not exist: ${
                directory.scriptId
            }"
        }
    }

    private fun writeText(
        file: File,
        content: String
    ) {

        // Recreates missing parent folders so the write can proceed. Kotlin's writeText encodes as
        // UTF-8 and replaces the whole file.
        file.parentFile?.mkdirs()

        file.writeText(
            content
        )
    }

    private fun requireValidScriptId(
        scriptId: String
    ) {

        require(
            scriptId.isNotBlank()
        ) {
            "Script ID cannot be empty."
        }

        // Rejects any slash or backslash and any ".." substring, so "a..b" is refused even though
        // it names no parent directory. "." on its own is also refused.
        require(
            scriptId.contains("/").not() &&
                scriptId.contains("\\").not() &&
                scriptId != "." &&
                scriptId != ".." &&
                scriptId.contains("..").not()
        ) {
            "Invalid automation script ID: $scriptId"
        }
    }

    companion object {

        /**
         * Name of the folder under filesDir that holds every package.
         */
        private const val SCRIPTS_DIRECTORY =
            "scripts"
    }
}
