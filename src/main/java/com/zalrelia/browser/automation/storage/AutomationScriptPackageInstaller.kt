/*
 * Unpacks a .pbx archive and installs its script into a per-script directory under a scripts root,
 * either as a local import (importPackage, which tags the manifest source "IMPORTED") or as a
 * marketplace install (install, which tags it "MARKETPLACE"). Both entry points follow the same
 * path: check the inputs, extract into a hidden temporary directory under the scripts root, read
 * and rewrite manifest.json, move the extracted files into a subdirectory named by the manifest's
 * ID, validate that copy, then move it into place or replace selected entries of an existing
 * install, and validate again. The temporary directory is deleted in a finally block, so every
 * outcome after it is created, including early returns, cleans it up. Failures are reported
 * through AutomationScriptPackageInstallResult rather than thrown.
 */
package com.zalrelia.browser.automation.storage

import java.io.File
import java.util.zip.ZipInputStream
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Installs PBX packages into the scripts directory.
 */
object AutomationScriptPackageInstaller {

    /**
     * Strict parser for manifest.json: with isLenient and allowTrailingComma off, input such as
     * unquoted keys or a trailing comma fails to parse, and readManifest then reports the manifest
     * as unreadable.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        allowTrailingComma = false
    }

    /**
     * Imports a local package and returns a result rather than throwing. On success the result
     * carries the installed directory, the script name and ID, and warnings from the final
     * validation; on failure it carries the error messages and, once the manifest has been read,
     * the script name and ID.
     */
    fun importPackage(
        packageFile: File,
        scriptsRoot: File
    ): AutomationScriptPackageInstallResult {
        // Local builder for single-message failures; scriptName and scriptId stay null for
        // failures found before the manifest is read.
        fun failure(
            message: String,
            scriptName: String? = null,
            scriptId: String? = null
        ) = AutomationScriptPackageInstallResult(
            success = false,
            scriptName = scriptName,
            scriptId = scriptId,
            errors = listOf(message)
        )

        // Input checks run before anything is written, so a missing, misnamed or zero-length
        // package leaves the scripts root untouched; the extension test ignores case, so
        // "Flow.PBX" passes.
        if (!packageFile.isFile) {
            return failure(
                message = "PBX package does not exist: ${packageFile.absolutePath}"
            )
        }

        if (!packageFile.extension.equals("pbx", ignoreCase = true)) {
            return failure(
                message = "Invalid package file extension. Expected .pbx."
            )
        }

        if (packageFile.length() <= 0L) {
            return failure(
                message = "PBX package is empty."
            )
        }

        // The scripts root is created on demand; if it exists but is a file, mkdirs is skipped and
        // the isDirectory check below rejects it.
        if (!scriptsRoot.exists() && !scriptsRoot.mkdirs()) {
            return failure(
                message = "Unable to create scripts directory: ${scriptsRoot.absolutePath}"
            )
        }

        if (!scriptsRoot.isDirectory) {
            return failure(
                message = "Scripts root is not a directory: ${scriptsRoot.absolutePath}"
            )
        }

        // The temporary directory is created before the try so that the finally block below can
        // rely on it having been assigned.
        val temporaryRoot = try {
            createTemporaryDirectory(scriptsRoot)
        } catch (error: Throwable) {
            return failure(
                message = error.message ?: "Unable to create temporary import directory."
            )
        }

        // Every return inside this try, including the early failure returns, still runs the
        // finally block that removes the temporary directory.
        return try {
            val extraction = extractPackage(
                packageFile = packageFile,
                destination = temporaryRoot
            )

            if (!extraction.success) {
                return failure(
                    message = extraction.error ?: "Failed to extract PBX package."
                )
            }

            val manifestFile = File(
                temporaryRoot,
                "manifest.json"
            )

            // A missing, unparseable or non-object manifest all collapse to the same null and the
            // same message.
            val manifest = readManifest(manifestFile)
                ?: return failure(
                    message = "Unable to read manifest.json."
                )

            // stringValue returns the content of any JSON primitive, so {"id": 42} yields "42" and
            // a JSON null yields null, which fails the blank check below.
            val scriptId = manifest.stringValue("id")

            if (scriptId.isNullOrBlank()) {
                return failure(
                    message = "Manifest does not contain a valid script ID."
                )
            }

            // The ID becomes a directory name under both the temporary and the scripts root, so
            // anything that File would not treat as a single plain name is rejected; for example
            // "../other" fails on the slash and ".." fails explicitly.
            if (
                scriptId.contains("/") ||
                scriptId.contains("\\") ||
                scriptId == "." ||
                scriptId == ".." ||
                File(scriptId).name != scriptId
            ) {
                return failure(
                    message = "Manifest contains an invalid script ID: $scriptId"
                )
            }

            // A missing or blank name falls back to the ID, so {"id":"login-flow","name":""}
            // reports "login-flow" as the script name.
            val scriptName = manifest.stringValue("name")
                ?.takeIf(String::isNotBlank)
                ?: scriptId

            // Copies every manifest key and then puts "source"; the builder keeps the last value
            // put for a key, so any "source" the package carried is overwritten with "IMPORTED".
            val importedManifest = buildJsonObject {
                manifest.forEach { (key, value) ->
                    put(key, value)
                }

                put(
                    "source",
                    JsonPrimitive("IMPORTED")
                )
            }

            // The rewritten manifest is saved before the files are moved, so the copy that is
            // validated and installed already carries the IMPORTED source.
            runCatching {
                manifestFile.writeText(
                    text = importedManifest.toString(),
                    charset = Charsets.UTF_8
                )
            }.getOrElse { error ->
                return failure(
                    message = "Unable to update manifest source: ${error.message ?: "unknown error"}",
                    scriptName = scriptName,
                    scriptId = scriptId
                )
            }

            // Extracted files are gathered into temporaryRoot/scriptId so the temporary tree has
            // the same root-plus-ID layout that the install will have under scriptsRoot/scriptId.
            val finalTemporaryDirectory = File(
                temporaryRoot,
                scriptId
            )

            // mkdirs returns false when the path already exists, so a package whose top level
            // already contains an entry named like its own ID fails here.
            if (!finalTemporaryDirectory.mkdirs()) {
                return failure(
                    message = "Unable to create temporary package directory.",
                    scriptName = scriptName,
                    scriptId = scriptId
                )
            }

            // Moves each top-level extracted entry into the ID subdirectory; listFiles yields null
            // on an I/O error, and orEmpty turns that into no moves, leaving validation to reject
            // the result.
            temporaryRoot.listFiles().orEmpty().forEach { child ->
                if (child.absolutePath == finalTemporaryDirectory.absolutePath) {
                    // The target directory itself is also a child of temporaryRoot and must not be
                    // moved into itself.
                    return@forEach
                }

                val destination = File(
                    finalTemporaryDirectory,
                    child.name
                )

                // renameTo reports failure by returning false rather than throwing, so the code
                // falls back to copying and then deleting the original; only an exception from the
                // copy reaches getOrElse.
                runCatching {
                    val moved = child.renameTo(destination)

                    if (!moved) {
                        if (child.isDirectory) {
                            copyDirectory(
                                source = child,
                                destination = destination
                            )
                            child.deleteRecursively()
                        } else {
                            child.copyTo(
                                target = destination,
                                overwrite = true
                            )
                            child.delete()
                        }
                    }
                }.getOrElse { error ->
                    return failure(
                        message = "Unable to prepare imported automation package: ${error.message ?: "unknown error"}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }
            }

            // Describes the temporary copy through the same root-and-ID pair the installed copy
            // uses later, so the validator checks it before anything under scriptsRoot changes.
            val temporaryScript = AutomationScriptDirectory(
                orchestrationRoot = temporaryRoot,
                scriptId = scriptId
            )

            // An invalid package is rejected here with the validator's own errors and warnings,
            // and the existing install, if any, is left as it was.
            val validation = AutomationScriptPackageValidator.validate(
                directory = temporaryScript
            )

            if (!validation.isValid) {
                return AutomationScriptPackageInstallResult(
                    success = false,
                    scriptName = scriptName,
                    scriptId = scriptId,
                    errors = validation.errors,
                    warnings = validation.warnings
                )
            }

            // Whether this path exists selects between a fresh install, which moves the whole
            // tree, and an update, which replaces only the entries listed in
            // replaceImportedContent.
            val finalInstallationDirectory = File(
                scriptsRoot,
                scriptId
            )

            if (!finalInstallationDirectory.exists()) {
                // A failed move removes what it left behind, so a later import does not take it
                // for an existing install.
                runCatching {
                    // A rename is tried first and a recursive copy is used only if it returns
                    // false; on the copy path the temporary tree is removed by the finally block.
                    val moved =
                        finalTemporaryDirectory.renameTo(
                            finalInstallationDirectory
                        )

                    if (!moved) {
                        copyDirectory(
                            source = finalTemporaryDirectory,
                            destination = finalInstallationDirectory
                        )
                    }
                }.getOrElse { error ->
                    finalInstallationDirectory.deleteRecursively()
                    return failure(
                        message = "Unable to install automation package: ${error.message ?: "unknown error"}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }

                // A fresh import gets an empty session directory; session entries from the archive
                // were already skipped during extraction.
                val sessionDirectory = File(
                    finalInstallationDirectory,
                    "session"
                )

                if (
                    !sessionDirectory.exists() &&
                    !sessionDirectory.mkdirs()
                ) {
                    return failure(
                        message = "Unable to create session directory: ${sessionDirectory.absolutePath}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }
            } else {
                // Updates overwrite the manifest, script and config files and the assets, data and
                // scripts directories, so anything else in the existing directory, such as its
                // session directory, is kept.
                runCatching {
                    replaceImportedContent(
                        source = finalTemporaryDirectory,
                        destination = finalInstallationDirectory
                    )
                }.getOrElse { error ->
                    return failure(
                        message = "Unable to update existing automation package: ${error.message ?: "unknown error"}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }
            }

            val installedScript = AutomationScriptDirectory(
                orchestrationRoot = scriptsRoot,
                scriptId = scriptId
            )

            // Validates again after installing, because an update merges new entries into an
            // existing directory whose other contents were not checked by the first validation.
            val installedValidation = AutomationScriptPackageValidator.validate(
                directory = installedScript
            )

            if (!installedValidation.isValid) {
                return AutomationScriptPackageInstallResult(
                    success = false,
                    scriptName = scriptName,
                    scriptId = scriptId,
                    errors = installedValidation.errors,
                    warnings = installedValidation.warnings
                )
            }

            // Only warnings are passed on here; errors would have ended the method at one of the
            // checks above.
            AutomationScriptPackageInstallResult(
                success = true,
                directory = installedScript,
                scriptName = scriptName,
                scriptId = scriptId,
                warnings = installedValidation.warnings
            )
        } catch (error: Throwable) {
            // Catches anything not turned into a result above; these results carry no script name
            // or ID even if the manifest had been read.
            AutomationScriptPackageInstallResult(
                success = false,
                errors = listOf(
                    error.message ?: "Failed to import PBX package."
                )
            )
        } finally {
            // Cleanup errors are swallowed so they cannot replace the result being returned; after
            // a successful rename the temporary root holds only leftovers.
            runCatching {
                if (temporaryRoot.exists()) {
                    temporaryRoot.deleteRecursively()
                }
            }
        }
    }

    /**
     * Installs a marketplace package through the same steps as importPackage, but stamps the
     * manifest source as "MARKETPLACE" before reading the ID, adds an explicit existence check and
     * a directory check, and does not create a session directory on a fresh install.
     */
    fun install(
        packageFile: File,
        scriptsRoot: File
    ): AutomationScriptPackageInstallResult {
        fun failure(
            message: String,
            scriptName: String? = null,
            scriptId: String? = null
        ) = AutomationScriptPackageInstallResult(
            success = false,
            scriptName = scriptName,
            scriptId = scriptId,
            errors = listOf(message)
        )

        if (!packageFile.isFile) {
            return failure(
                message = "PBX package does not exist: ${packageFile.absolutePath}"
            )
        }

        if (!packageFile.extension.equals("pbx", ignoreCase = true)) {
            return failure(
                message = "Invalid package file extension. Expected .pbx."
            )
        }

        if (packageFile.length() <= 0L) {
            return failure(
                message = "PBX package is empty."
            )
        }

        if (!scriptsRoot.exists() && !scriptsRoot.mkdirs()) {
            return failure(
                message = "Unable to create scripts directory: ${scriptsRoot.absolutePath}"
            )
        }

        if (!scriptsRoot.isDirectory) {
            return failure(
                message = "Scripts root is not a directory: ${scriptsRoot.absolutePath}"
            )
        }

        val temporaryRoot = try {
            createTemporaryDirectory(scriptsRoot)
        } catch (error: Throwable) {
            return failure(
                message = error.message ?: "Unable to create temporary installation directory."
            )
        }

        return try {
            val extraction = extractPackage(
                packageFile = packageFile,
                destination = temporaryRoot
            )

            if (!extraction.success) {
                return failure(
                    message = extraction.error ?: "Failed to extract PBX package."
                )
            }

            val manifestFile = File(
                temporaryRoot,
                "manifest.json"
            )

            val manifest = readManifest(manifestFile)
                ?: return failure(
                    message = "Unable to read manifest.json."
                )

            // The manifest is rewritten and returned before the ID is read, so a failure here is
            // reported without a script name or ID.
            val marketplaceManifest = runCatching {
                forceMarketplaceSource(
                    manifestFile = manifestFile,
                    manifest = manifest
                )
            }.getOrElse { error ->
                return failure(
                    message = "Unable to update marketplace source: ${error.message ?: "unknown error"}"
                )
            }

            // The ID and name are read from the rewritten object, which holds the same keys as the
            // original apart from "source".
            val scriptId = marketplaceManifest.stringValue("id")

            if (scriptId.isNullOrBlank()) {
                return failure(
                    message = "Manifest does not contain a valid script ID."
                )
            }

            if (
                scriptId.contains("/") ||
                scriptId.contains("\\") ||
                scriptId == "." ||
                scriptId == ".." ||
                File(scriptId).name != scriptId
            ) {
                return failure(
                    message = "Manifest contains an invalid script ID: $scriptId"
                )
            }

            val scriptName = marketplaceManifest.stringValue("name")
                ?.takeIf(String::isNotBlank)
                ?: scriptId

            val finalTemporaryDirectory = File(
                temporaryRoot,
                scriptId
            )

            // Rejects a package whose top level already holds an entry named like its ID with its
            // own message, before the mkdirs call below would fail on it.
            if (finalTemporaryDirectory.exists()) {
                return failure(
                    message = "Temporary package directory already exists.",
                    scriptName = scriptName,
                    scriptId = scriptId
                )
            }

            if (!finalTemporaryDirectory.mkdirs()) {
                return failure(
                    message = "Unable to create temporary package directory.",
                    scriptName = scriptName,
                    scriptId = scriptId
                )
            }

            // Same move-with-copy-fallback step as in importPackage, gathering the extracted
            // entries under temporaryRoot/scriptId.
            temporaryRoot.listFiles().orEmpty().forEach { child ->
                if (child.absolutePath == finalTemporaryDirectory.absolutePath) {
                    return@forEach
                }

                val destination = File(
                    finalTemporaryDirectory,
                    child.name
                )

                runCatching {
                    val moved = child.renameTo(destination)

                    if (!moved) {
                        if (child.isDirectory) {
                            copyDirectory(
                                source = child,
                                destination = destination
                            )
                            child.deleteRecursively()
                        } else {
                            child.copyTo(
                                target = destination,
                                overwrite = true
                            )
                            child.delete()
                        }
                    }
                }.getOrElse { error ->
                    return failure(
                        message = "Unable to prepare marketplace automation package: ${error.message ?: "unknown error"}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }
            }

            val temporaryScript = AutomationScriptDirectory(
                orchestrationRoot = temporaryRoot,
                scriptId = scriptId
            )

            val validation = AutomationScriptPackageValidator.validate(
                directory = temporaryScript
            )

            if (!validation.isValid) {
                return AutomationScriptPackageInstallResult(
                    success = false,
                    scriptName = scriptName,
                    scriptId = scriptId,
                    errors = validation.errors,
                    warnings = validation.warnings
                )
            }

            val finalInstallationDirectory = File(
                scriptsRoot,
                scriptId
            )

            // Unlike importPackage, a fresh marketplace install creates no session directory.
            if (!finalInstallationDirectory.exists()) {
                runCatching {
                    val moved =
                        finalTemporaryDirectory.renameTo(
                            finalInstallationDirectory
                        )

                    if (!moved) {
                        copyDirectory(
                            source = finalTemporaryDirectory,
                            destination = finalInstallationDirectory
                        )
                    }
                }.getOrElse { error ->
                    if (finalInstallationDirectory.exists()) {
                        // Removes whatever a partial copy produced so a later install is not sent
                        // down the update branch by a half-filled directory.
                        finalInstallationDirectory.deleteRecursively()
                    }

                    return failure(
                        message = "Unable to install marketplace automation package: ${error.message ?: "unknown error"}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }
            } else {
                // A file sitting at the install path is reported instead of being passed to the
                // replace step.
                if (!finalInstallationDirectory.isDirectory) {
                    return failure(
                        message = "Installed script path is not a directory: ${finalInstallationDirectory.absolutePath}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }

                // Replaces the same fixed set of entries as an import update; everything else in
                // the existing directory stays in place.
                runCatching {
                    replaceMarketplaceContent(
                        source = finalTemporaryDirectory,
                        destination = finalInstallationDirectory
                    )
                }.getOrElse { error ->
                    return failure(
                        message = "Unable to update marketplace automation package: ${error.message ?: "unknown error"}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }
            }

            val installedScript = AutomationScriptDirectory(
                orchestrationRoot = scriptsRoot,
                scriptId = scriptId
            )

            val installedValidation = AutomationScriptPackageValidator.validate(
                directory = installedScript
            )

            if (!installedValidation.isValid) {
                return AutomationScriptPackageInstallResult(
                    success = false,
                    scriptName = scriptName,
                    scriptId = scriptId,
                    errors = installedValidation.errors,
                    warnings = installedValidation.warnings
                )
            }

            // Success carries the installed directory and the warnings from the final validation.
            AutomationScriptPackageInstallResult(
                success = true,
                directory = installedScript,
                scriptName = scriptName,
                scriptId = scriptId,
                warnings = installedValidation.warnings
            )
        } catch (error: Throwable) {
            AutomationScriptPackageInstallResult(
                success = false,
                errors = listOf(
                    error.message ?: "Failed to install PBX package."
                )
            )
        } finally {
            runCatching {
                if (temporaryRoot.exists()) {
                    temporaryRoot.deleteRecursively()
                }
            }
        }
    }

    /**
     * Returns the manifest with "source" set to "MARKETPLACE" after writing it back to
     * manifestFile as compact UTF-8 JSON; the original key order is kept and a package-supplied
     * "source" is overwritten. A write failure is thrown to the caller.
     */
    private fun forceMarketplaceSource(
        manifestFile: File,
        manifest: JsonObject
    ): JsonObject {
        val updatedManifest = buildJsonObject {
            manifest.forEach { (key, value) ->
                put(key, value)
            }

            put(
                "source",
                JsonPrimitive("MARKETPLACE")
            )
        }

        manifestFile.writeText(
            text = updatedManifest.toString(),
            charset = Charsets.UTF_8
        )

        return updatedManifest
    }

    /**
     * Overwrites an existing import with the temporary copy, one entry at a time in a fixed order;
     * the three files are required and the three directories are optional. A failure partway
     * leaves the earlier entries replaced and the later ones unchanged.
     */
    private fun replaceImportedContent(
        source: File,
        destination: File
    ) {
        // The manifest is replaced first, so a later missing file or copy error leaves the new
        // manifest beside older content.
        replaceFile(
            source = File(
                source,
                "manifest.json"
            ),
            destination = File(
                destination,
                "manifest.json"
            )
        )

        replaceFile(
            source = File(
                source,
                "script.json"
            ),
            destination = File(
                destination,
                "script.json"
            )
        )

        replaceFile(
            source = File(
                source,
                "config.json"
            ),
            destination = File(
                destination,
                "config.json"
            )
        )

        // The directories are replaced as whole trees: the old tree is deleted before the new one
        // is copied, so files present only in the old install do not survive.
        replaceDirectory(
            source = File(
                source,
                "assets"
            ),
            destination = File(
                destination,
                "assets"
            )
        )

        replaceDirectory(
            source = File(
                source,
                "data"
            ),
            destination = File(
                destination,
                "data"
            )
        )

        replaceDirectory(
            source = File(
                source,
                "scripts"
            ),
            destination = File(
                destination,
                "scripts"
            )
        )
    }

    /**
     * Applies the same ordered replacement as replaceImportedContent for marketplace updates:
     * three required files, then three optional directories, each replaced whole.
     */
    private fun replaceMarketplaceContent(
        source: File,
        destination: File
    ) {
        replaceFile(
            source = File(
                source,
                "manifest.json"
            ),
            destination = File(
                destination,
                "manifest.json"
            )
        )

        replaceFile(
            source = File(
                source,
                "script.json"
            ),
            destination = File(
                destination,
                "script.json"
            )
        )

        replaceFile(
            source = File(
                source,
                "config.json"
            ),
            destination = File(
                destination,
                "config.json"
            )
        )

        replaceDirectory(
            source = File(
                source,
                "assets"
            ),
            destination = File(
                destination,
                "assets"
            )
        )

        replaceDirectory(
            source = File(
                source,
                "data"
            ),
            destination = File(
                destination,
                "data"
            )
        )

        replaceDirectory(
            source = File(
                source,
                "scripts"
            ),
            destination = File(
                destination,
                "scripts"
            )
        )
    }

    /**
     * Replaces one required file, throwing IllegalStateException when the package lacks it; the
     * caller turns that into a message such as "Imported package is missing: script.json".
     */
    private fun replaceFile(
        source: File,
        destination: File
    ) {
        if (!source.isFile) {
            throw IllegalStateException(
                "Imported package is missing: ${source.name}"
            )
        }

        // The old file is deleted first, and a failed delete stops the update before any copy.
        if (destination.exists() && !destination.delete()) {
            throw IllegalStateException(
                "Unable to replace file: ${destination.absolutePath}"
            )
        }

        source.copyTo(
            target = destination,
            overwrite = true
        )
    }

    /**
     * Replaces one optional directory; if the package lacks it, the existing directory is kept
     * untouched rather than removed.
     */
    private fun replaceDirectory(
        source: File,
        destination: File
    ) {
        if (!source.exists()) {
            return
        }

        if (!source.isDirectory) {
            throw IllegalStateException(
                "Imported package path is not a directory: ${source.name}"
            )
        }

        // deleteRecursively returns false if any part could not be deleted; that aborts the
        // replacement, with whatever was already deleted staying gone.
        if (destination.exists() && !destination.deleteRecursively()) {
            throw IllegalStateException(
                "Unable to replace directory: ${destination.absolutePath}"
            )
        }

        copyDirectory(
            source = source,
            destination = destination
        )
    }

    /**
     * Streams every archive entry into destination and reports the first problem as an
     * ExtractionResult instead of throwing. Entries under a top-level session path are skipped,
     * absolute or escaping paths stop extraction, and I/O or archive errors are caught and turned
     * into the error text.
     */
    private fun extractPackage(
        packageFile: File,
        destination: File
    ): ExtractionResult {
        return try {
            ZipInputStream(
                packageFile.inputStream().buffered()
            ).use { zipInput ->
                var entry = zipInput.nextEntry

                while (entry != null) {
                    // Backslashes become slashes and leading slashes are dropped only for the
                    // session test, so "\\session\\state.json" and "/session/state.json" are both
                    // skipped.
                    val normalizedEntryName = entry.name
                        .replace('\\', '/')
                        .trimStart('/')

                    // Session data is never taken from a package
                    if (
                        normalizedEntryName == "session" ||
                        normalizedEntryName.startsWith("session/")
                    ) {
                        zipInput.closeEntry()
                        entry = zipInput.nextEntry
                        continue
                    }

                    // This absolute-path test uses the raw entry name, so an entry like "/etc/x"
                    // that survived the session test is refused here.
                    if (entry.name.startsWith("/")) {
                        return ExtractionResult(
                            success = false,
                            error = "PBX package contains an absolute path."
                        )
                    }

                    val outputFile = File(
                        destination,
                        entry.name
                    )

                    // Both paths are made canonical, which resolves ".." and symbolic links,
                    // before comparing them.
                    val destinationPath =
                        destination.canonicalFile.toPath()

                    val outputPath =
                        outputFile.canonicalFile.toPath()

                    // Path.startsWith compares whole name elements, so with destination
                    // /s/.pbx_install_1 an entry "../x" resolves to /s/x and is refused, while
                    // "a/../b" resolves to /s/.pbx_install_1/b and is allowed.
                    if (!outputPath.startsWith(destinationPath)) {
                        return ExtractionResult(
                            success = false,
                            error = "PBX package contains an unsafe file path."
                        )
                    }

                    // Directory entries only create directories; an archive may also omit them,
                    // which the parent creation for file entries covers.
                    if (entry.isDirectory) {
                        if (!outputFile.exists() && !outputFile.mkdirs()) {
                            return ExtractionResult(
                                success = false,
                                error = "Unable to create package directory."
                            )
                        }
                    } else {
                        outputFile.parentFile?.let { parent ->
                            if (!parent.exists() && !parent.mkdirs()) {
                                return ExtractionResult(
                                    success = false,
                                    error = "Unable to create package directory."
                                )
                            }
                        }

                        // The current entry's bytes are streamed to the file, replacing a file
                        // already at that path, for example from a duplicate entry.
                        outputFile.outputStream().use { output ->
                            zipInput.copyTo(output)
                        }
                    }

                    zipInput.closeEntry()
                    entry = zipInput.nextEntry
                }

                ExtractionResult(
                    success = true
                )
            }
        } catch (error: Throwable) {
            // Archive and I/O errors end extraction with whatever files were already written; the
            // caller's finally block removes them with the temporary directory.
            ExtractionResult(
                success = false,
                error = error.message ?: "Unable to extract PBX package."
            )
        }
    }

    /**
     * Returns the manifest as a JSON object, or null when the file is absent, cannot be read or
     * parsed, or its top level is not an object, such as an array.
     */
    private fun readManifest(
        manifestFile: File
    ): JsonObject? {
        if (!manifestFile.isFile) {
            return null
        }

        return runCatching {
            val root = json.parseToJsonElement(
                manifestFile.readText(Charsets.UTF_8)
            )

            root as? JsonObject
        }.getOrNull()
    }

    /**
     * Creates a fresh hidden directory named ".pbx_install_" plus the current nanoTime inside the
     * scripts root, which keeps the temporary tree beside the install location for the rename
     * step.
     */
    private fun createTemporaryDirectory(
        scriptsRoot: File
    ): File {
        val temporaryDirectory = File(
            scriptsRoot,
            ".pbx_install_${System.nanoTime()}"
        )

        // mkdirs returns false if the name already exists as well as on failure, and either case
        // throws to the caller.
        if (!temporaryDirectory.mkdirs()) {
            throw IllegalStateException(
                "Unable to create temporary installation directory."
            )
        }

        return temporaryDirectory
    }

    /**
     * Recursively copies source into destination, creating destination if needed and merging into
     * it if it exists.
     */
    private fun copyDirectory(
        source: File,
        destination: File
    ) {
        if (!destination.exists() && !destination.mkdirs()) {
            throw IllegalStateException(
                "Unable to create destination directory."
            )
        }

        // listFiles returns null on an I/O error, in which case nothing is copied for that
        // directory and no error is raised.
        source.listFiles()?.forEach { child ->
            val childDestination = File(
                destination,
                child.name
            )

            if (child.isDirectory) {
                copyDirectory(
                    source = child,
                    destination = childDestination
                )
            } else {
                // copyTo is called without overwrite, so a file already present at the target
                // makes it throw, which callers report as a failed copy.
                child.copyTo(
                    target = childDestination
                )
            }
        }
    }

    /**
     * Returns a primitive's content as text for strings, numbers and booleans, and null for a JSON
     * null, objects, arrays or a missing key.
     */
    private fun JsonObject.stringValue(
        key: String
    ): String? {
        return (this[key] as? JsonPrimitive)
            ?.contentOrNull
    }

    /**
     * Outcome of extractPackage: success, or failure with an optional message that callers replace
     * with a default when it is null.
     */
    private data class ExtractionResult(
        val success: Boolean,
        val error: String? = null
    )

    /**
     * Wraps a script directory and describes it as an AutomationScriptDirectory whose root is its
     * parent and whose ID is its own name.
     */
    private class TemporaryScriptDirectory(
        val rootDirectory: File
    ) {
        fun asAutomationDirectory(): AutomationScriptDirectory {
            return AutomationScriptDirectory(
                orchestrationRoot = rootDirectory.parentFile,
                scriptId = rootDirectory.name
            )
        }
    }
}
