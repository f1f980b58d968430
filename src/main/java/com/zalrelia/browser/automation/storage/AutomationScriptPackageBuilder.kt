/*
 * Validates the package folder first and returns the validator's errors, writing nothing, if it
 * fails. Otherwise it streams the three files as root entries, then writes each of the four
 * folders as a directory entry followed by its contents. A failed write removes the partial output
 * and rethrows.
 */
package com.zalrelia.browser.automation.storage

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds a .pbx package from an installed script: a ZIP whose root holds manifest.json,
 * script.json, config.json and the folders assets/, data/, logs/ and scripts/, the layout
 * AutomationScriptPackageInstaller reads back. Session data and run logs stay out of it.
 */
object AutomationScriptPackageBuilder {

    /**
     * success is false only when validation fails, and outputFile is set only on success.
     */
    data class BuildResult(
        val success: Boolean,
        val errors: List<String> = emptyList(),
        val outputFile: File? = null
    )

    @Throws(IOException::class)
    fun build(
        sourceDirectory: AutomationScriptDirectory,
        outputFile: File
    ): BuildResult {
        // A package that would not install is not built.
        val validation = AutomationScriptPackageValidator.validate(sourceDirectory)
        if (!validation.isValid) {
            return BuildResult(
                success = false,
                errors = validation.errors
            )
        }

        /**
         * If the folder cannot be made, opening the output stream below throws an IOException,
         * which the catch handles.
         */
        outputFile.parentFile?.mkdirs()

        try {
            // use closes the ZIP stream and the file stream under it even when copying throws.
            ZipOutputStream(outputFile.outputStream().buffered()).use { zip ->
                listOf(
                    sourceDirectory.manifest,
                    sourceDirectory.script,
                    sourceDirectory.config
                ).forEach { file ->
                    zip.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }

                listOf(
                    sourceDirectory.assets,
                    sourceDirectory.data,
                    sourceDirectory.logs,
                    sourceDirectory.scripts
                ).forEach { folder ->
                    zip.putNextEntry(ZipEntry("${folder.name}/"))
                    zip.closeEntry()

                    // logs/ is still written as an empty folder entry, but none of its files are
                    // copied.
                    if (folder == sourceDirectory.logs) return@forEach

                    // walkTopDown visits a folder before its children, so each directory entry
                    // comes before its files. Paths use / on every platform, for example
                    // assets/img/a.png.
                    folder.walkTopDown()
                        .filter { it != folder }
                        .forEach { file ->
                            val path = "${folder.name}/" + file.relativeTo(folder).invariantSeparatorsPath
                            if (file.isDirectory) {
                                zip.putNextEntry(ZipEntry("$path/"))
                            } else {
                                zip.putNextEntry(ZipEntry(path))
                                file.inputStream().use { it.copyTo(zip) }
                            }
                            zip.closeEntry()
                        }
                }
            }
        } catch (error: IOException) {
            // The partial ZIP is deleted, and the error then reaches the caller instead of a
            // BuildResult.
            outputFile.delete()
            throw error
        }

        return BuildResult(
            success = true,
            outputFile = outputFile
        )
    }
}
