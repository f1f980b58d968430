/*
 * Installs a bundled automation script package from app assets into script storage and registers
 * it with the automation manager. install reuses or creates the package directory, writes a
 * generated manifest, copies the script and config assets, reads the manifest back, validates the
 * package, and registers it only when no installed script has the same id. updateManifest rewrites
 * only the manifest of an existing package and confirms the write by reading the file back. Both
 * methods log the cause of a failure and return false instead of throwing.
 */
package com.zalrelia.browser.automation.test.automation

import android.content.Context
import android.util.Log
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.storage.AutomationScriptPackageValidator
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import org.json.JSONObject

object BuiltInAutomationInstaller {

    /**
     * The same id names the storage directory, fills the manifest's id field and drives the
     * duplicate-registration check, so changing it leaves packages stored under the old id behind.
     */
    private const val TEST_SCRIPT_ID =
        "pbx_sec_test_script"

    private const val ASSET_DIRECTORY =
        "automation/test_script"

    private const val SCRIPT_ASSET =
        "$ASSET_DIRECTORY/script.json"

    private const val CONFIG_ASSET =
        "$ASSET_DIRECTORY/config.json"

    suspend fun install(context: Context): Boolean {

        val appContext = context.applicationContext

        val storage = AutomationScriptStorage(appContext)

        val existingDirectory =
            storage.getDirectory(TEST_SCRIPT_ID)

        // An existing package directory is reused as is. If creation fails, install returns false
        // before any file is written.
        val directory = existingDirectory ?: try {
            storage.createWithId(TEST_SCRIPT_ID)
        } catch (throwable: Throwable) {
            Log.e("PBX_AUTOMATION", "Unable to create test script package.", throwable)
            return false
        }

        // Only a package created by this call is removed again on failure.
        val createdNewDirectory = existingDirectory == null

        // Order matters here: the manifest, script and config must be on disk before readManifest
        // and validation run. An exception from any step falls through to the catch below.
        return try {

            val manifest = createManifestContent()

            directory.manifest.writeText(
                text = manifest,
                charset = Charsets.UTF_8
            )

            Log.d("PBX_AUTOMATION", "Final test manifest written.")

            val script = readAsset(appContext, SCRIPT_ASSET)

            storage.writeScript(directory, script)

            val config = readAsset(appContext, CONFIG_ASSET)

            storage.writeConfig(directory, config)

            // Registration uses the manifest as storage parses it from disk, not the in-memory
            // string. A null result counts as a failure.
            val loadedManifest =
                storage.readManifest(directory)
                    ?: throw IllegalStateException("Built-in test script manifest could not be read.")

            val validation =
                AutomationScriptPackageValidator.validate(directory)

            // Any validation error aborts the install, and all messages are joined one per line
            // into the logged exception text.
            if (validation.errors.isNotEmpty()) {
                throw IllegalStateException(
                    validation.errors.joinToString("\n")
                )
            }

            // When a script with this id is already listed, the files above are still rewritten
            // but registration is skipped. A repeated call therefore returns true without
            // registering the script again.
            val alreadyInstalled =
                AutomationManager.installedScripts.value.any { script ->
                script.id == TEST_SCRIPT_ID
            }

            if (alreadyInstalled) {
                Log.d("PBX_AUTOMATION", "Built-in test script already registered. Existing state preserved.")
            } else {
                val registeredScript =
                    AutomationScript.fromManifest(
                        loadedManifest,
                        directory,
                        false
                    )

                val registered =
                    AutomationManager.install(registeredScript)

                // A false result from install becomes an exception, so the catch path logs it and
                // removes a directory created by this call.
                if (!registered) {
                    throw IllegalStateException("Built-in test script could not be registered.")
                }

                Log.d("PBX_AUTOMATION", "Built-in test script registered as CREATED.")
            }

            Log.d("PBX_AUTOMATION", "Built-in test script installation successful.")
            Log.d("PBX_AUTOMATION", "Manifest:\n$manifest")

            true

        } catch (throwable: Throwable) {

            // Catching Throwable means errors as well as exceptions end in a false result.
            Log.e(
                "PBX_AUTOMATION",
                "Built-in test script installation failed.",
                throwable
            )

            if (createdNewDirectory) {
                directory.delete()
            }

            false
        }
    }

    /**
     * Leaves the script file, the config file and the registration untouched. Returns false when
     * no package directory exists for the id.
     */
    suspend fun updateManifest(context: Context): Boolean {
        return try {
            val directory = AutomationScriptStorage(context.applicationContext).getDirectory(TEST_SCRIPT_ID)
            if (directory == null) {
                Log.e("PBX_AUTOMATION", "Cannot update manifest: test script package is not installed.")
                return false
            }
            val manifest = createManifestContent()
            directory.manifest.writeText(manifest, Charsets.UTF_8)
            // A missing file or content that differs from the written text fails check with
            // IllegalStateException, which the catch turns into false.
            check(directory.manifest.isFile) { "Manifest file was not created." }
            val readBack = directory.manifest.readText(Charsets.UTF_8)
            check(readBack == manifest) { "Manifest verification failed." }
            Log.d("PBX_AUTOMATION", "Final test manifest updated successfully.")
            Log.d("PBX_AUTOMATION", "Manifest path: ${directory.manifest.absolutePath}")
            Log.d("PBX_AUTOMATION", "Updated manifest:\n$readBack")
            true
        } catch (throwable: Throwable) {
            Log.e("PBX_AUTOMATION", "Failed to update test manifest.", throwable)
            false
        }
    }

    /**
     * Both install and updateManifest use this builder, so they write identical content: fixed
     * values, pretty-printed with four-space indentation.
     */
    private fun createManifestContent(): String {
        return JSONObject().apply {
            put("id", TEST_SCRIPT_ID)
            put("author", "Sample Labs")
            put("name", "PBX Test Script 2")
            put("version", "1.0.0")
            put("source", "CREATED")
            put("developer", JSONObject().apply {
                put("name", "Sample Labs")
                put("company", "Sample Labs")
                put("website", "")
                put("email", "")
                put("whatsapp", "")
                put("gender", "")
                put("dob", "")
                put("country", "")
            })
            // The login section turns login on and supplies the request and signup endpoints.
            put("login", JSONObject().apply {
                put("enabled", true)
                put("login_url", "https://browser.sample.example/login-request.php")
                put("signup_url", "https://browser.sample.example/signup.php")
            })
        }.toString(4)
    }

    /**
     * Reads the whole asset as UTF-8 text, and use closes the reader even if reading throws. A
     * missing asset makes open throw, which install's catch handles.
     */
    private fun readAsset(
        context: Context,
        path: String
    ): String {

        return context.assets
            .open(path)
            .bufferedReader(Charsets.UTF_8)
            .use { reader ->
                reader.readText()
            }
    }
}
