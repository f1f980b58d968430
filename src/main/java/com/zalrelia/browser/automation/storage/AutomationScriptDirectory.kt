package com.zalrelia.browser.automation.storage

import java.io.File

/**
 * The on-disk layout of one automation script package:
 *  <orchestrationRoot>/<scriptId>/manifest.json, script.json, config.json, assets/, data/, logs/, scripts/
 */
class AutomationScriptDirectory(
    val orchestrationRoot: File,
    val scriptId: String
) {

    /**
     * scriptId becomes a path part exactly as given; nothing here checks it.
     */
    val root: File = File(orchestrationRoot, scriptId)

    val manifest: File = File(root, MANIFEST_FILE)

    val script: File = File(root, SCRIPT_FILE)

    val config: File = File(root, CONFIG_FILE)

    val assets: File = File(root, ASSETS_DIRECTORY)

    val data: File = File(root, DATA_DIRECTORY)

    val logs: File = File(root, LOGS_DIRECTORY)

    val scripts: File = File(root, SCRIPTS_DIRECTORY)

    fun exists(): Boolean =
        root.isDirectory

    /**
     * Creates the package folder and its four required folders; the files are written by the
     * caller.
     */
    fun create(): Boolean =
        listOf(root, assets, data, logs, scripts).all { it.isDirectory || it.mkdirs() }

    /**
     * True when the three files and the four folders of the package are all present.
     */
    fun isValid(): Boolean =
        root.isDirectory &&
            manifest.isFile &&
            script.isFile &&
            config.isFile &&
            assets.isDirectory &&
            data.isDirectory &&
            logs.isDirectory &&
            scripts.isDirectory

    /**
     * Can delete part of the tree and still return false.
     */
    fun delete(): Boolean =
        root.deleteRecursively()

    companion object {

        const val MANIFEST_FILE = "manifest.json"
        const val SCRIPT_FILE = "script.json"
        const val CONFIG_FILE = "config.json"
        const val ASSETS_DIRECTORY = "assets"
        const val DATA_DIRECTORY = "data"
        const val LOGS_DIRECTORY = "logs"
        const val SCRIPTS_DIRECTORY = "scripts"

        /**
         * Lower-case letters, digits and underscores taken from the display name, with _2, _3, …
         * appended while a folder of that name already exists under orchestrationRoot.
         */
        fun generateUniqueId(
            displayName: String,
            orchestrationRoot: File
        ): String {
            // "  Hello, World  " becomes "hello_world". Text with no letters or digits becomes
            // "script".
            val base = displayName
                .trim()
                .lowercase()
                .replace(Regex("[^a-z0-9]+"), "_")
                .trim('_')
                .ifEmpty { "script" }

            var candidate = base
            var suffix = 2
            // The first candidate is the base itself, the next one is base_2.
            while (File(orchestrationRoot, candidate).exists()) {
                candidate = "${base}_$suffix"
                suffix++
            }
            return candidate
        }
    }
}
