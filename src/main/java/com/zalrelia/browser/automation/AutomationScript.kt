/*
 * Pairs a parsed script manifest with the directory that holds the script's files, plus an enabled
 * flag that defaults to false. Apart from id, manifest, directory and enabled, each property is a
 * getter that reads through to manifest, manifest.developer, manifest.login or directory on every
 * access, so nothing is stored twice. fromManifest is the checked way to build one: it validates
 * the manifest and requires its id to match the directory's scriptId before copying that id in.
 * withEnabled returns a copy with only the flag changed and leaves the receiver as it was.
 */
package com.zalrelia.browser.automation

import com.zalrelia.browser.automation.manifest.ScriptManifest
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.storage.AutomationScriptDirectory
import java.io.File

/**
 * Runtime representation of a persisted automation script,
 * combining its manifest with its directory on disk.
 */

data class AutomationScript(

    /*
    * Unique script identifier.
    */
    val id: String,

    /*
    * Parsed manifest model.
    */
    val manifest: ScriptManifest,

    /*
    * Filesystem paths of the script's directory.
    */
    val directory: AutomationScriptDirectory,

    /*
    * Runtime activation state.
    */
    val enabled: Boolean = false

) {

    /*
    * Convenience accessors.
    */

    val source: ScriptSource
        get() = manifest.source

    val name: String
        get() = manifest.name

    val version: String
        get() = manifest.version

    val author: String
        get() = manifest.author

    val developerName: String
        get() = manifest.developer.name

    val developerCompany: String?
        get() = manifest.developer.company

    val developerWebsite: String?
        get() = manifest.developer.website

    val developerEmail: String?
        get() = manifest.developer.email

    val developerWhatsapp: String?
        get() = manifest.developer.whatsapp

    val developerGender: String?
        get() = manifest.developer.gender

    val developerDob: String?
        get() = manifest.developer.dob

    val developerCountry: String?
        get() = manifest.developer.country

    val loginEnabled: Boolean
        get() = manifest.login.enabled

    val loginUrl: String?
        get() = manifest.login.loginUrl

    val signupUrl: String?
        get() = manifest.login.signupUrl

    /*
    * Direct filesystem access.
    */

    val scriptFile: File
        get() = directory.script

    val configFile: File
        get() = directory.config

    val manifestFile: File
        get() = directory.manifest

    val assetsDirectory: File
        get() = directory.assets

    val dataDirectory: File
        get() = directory.data

    val logsDirectory: File
        get() = directory.logs

    val scriptsDirectory: File
        get() = directory.scripts

    /*
    * Validation helpers.
    */

    fun isValid(): Boolean {

        // Validity is decided by the directory alone; neither the manifest nor the enabled flag
        // plays any part here.
        return directory.isValid()

    }

    fun toManifest(): ScriptManifest {

        // Returns the same manifest reference held by the property, not a new object.
        return manifest

    }

    /*
    * Immutable enable/disable helper.
    */

    fun withEnabled(

        enabled: Boolean

    ): AutomationScript {

        // A data class copy is shallow, so the result shares the same manifest and directory
        // objects with the receiver.
        return copy(
            enabled = enabled
        )

    }

    companion object {

        fun fromManifest(

            manifest: ScriptManifest,

            directory: AutomationScriptDirectory,

            enabled: Boolean = false

        ): AutomationScript {

            // Runs before the id check, so any failure that validate raises is reported ahead of
            // an id mismatch.
            manifest.validate()

            // require throws IllegalArgumentException with this message when, for example, a
            // manifest with id "a" is paired with a directory whose scriptId is "b".
            require(manifest.id == directory.scriptId) {

                "Manifest ID '${manifest.id}' " +

                    "does not match script directory ID '${directory.scriptId}'."

            }

            // id comes from the manifest, which the check above has made equal to
            // directory.scriptId, so both sources agree.
            return AutomationScript(

                id = manifest.id,

                manifest = manifest,

                directory = directory,

                enabled = enabled

            )

        }

    }

}
