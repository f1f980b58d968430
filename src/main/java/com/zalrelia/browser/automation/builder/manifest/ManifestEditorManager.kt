/*
 * Loads one script's manifest.json into an observable editor state, lets callers change each
 * field, and writes the fields back to the same file. Callers normally call load() first, then the
 * update methods as fields change, then save(). Both load() and save() find the file through the
 * script's storage directory and parse it with org.json. Every change goes through copy() on the
 * single MutableStateFlow, and observers read the result through state. The isLoading,
 * errorMessage and isSaved flags report the progress and outcome of each step.
 */
package com.zalrelia.browser.automation.builder.manifest

import android.content.Context
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * ManifestEditorManager is a state manager for updating and persisting
 * the manifest.json settings of an existing automation script.
 */
class ManifestEditorManager(context: Context, private val scriptId: String) {

    /**
     * Built from the application context, so the context passed to the constructor is not kept by
     * this manager.
     */
    private val storage = AutomationScriptStorage(context.applicationContext)

    /**
     * Only this class writes the flow; state gives observers a read-only view of the same value.
     */
    private val _state = MutableStateFlow(ManifestEditorState())
    val state: StateFlow<ManifestEditorState> = _state.asStateFlow()

    /**
     * Loads the current manifest.json information of the script into the state.
     */
    fun load() {
        // Clears any earlier error or saved flag before reading, so the UI does not show a stale
        // result while the load runs.
        _state.value = _state.value.copy(isLoading = true, errorMessage = null, isSaved = false)
        try {
            val dir = storage.getDirectory(scriptId)
            // A missing directory or file is thrown as an exception and turned into errorMessage
            // by the catch block below.
            if (dir == null) {
                throw IllegalStateException("Script directory not found: $scriptId")
            }
            val file = dir.manifest
            if (!file.exists()) {
                throw IllegalStateException("Manifest file not found.")
            }
            // Malformed JSON makes this constructor throw, and that case also ends in the catch
            // block.
            val json = JSONObject(file.readText())

            // optString returns the given default for a missing key, so a manifest without
            // "version" loads as an empty version.
            val name = json.optString("name", "")
            val version = json.optString("version", "")
            val author = json.optString("author", "")

            val dev = json.optJSONObject("developer")
            // If the "developer" object is absent, dev is null and every developer field falls
            // back to "" through the elvis operator.
            val devName = dev?.optString("name", "") ?: ""
            val devCompany = dev?.optString("company", "") ?: ""
            val devWebsite = dev?.optString("website", "") ?: ""
            val devEmail = dev?.optString("email", "") ?: ""
            val devWhatsapp = dev?.optString("whatsapp", "") ?: ""
            val devGender = dev?.optString("gender", "") ?: ""
            val devDob = dev?.optString("dob", "") ?: ""
            val devCountry = dev?.optString("country", "") ?: ""

            val login = json.optJSONObject("login")
            // A missing "login" block loads as login disabled with empty URLs.
            val loginEnabled = login?.optBoolean("enabled", false) ?: false
            val loginUrl = login?.optString("login_url", "") ?: ""
            val signupUrl = login?.optString("signup_url", "") ?: ""

            _state.value = _state.value.copy(
                name = name,
                version = version,
                author = author,
                developerName = devName,
                developerCompany = devCompany,
                developerWebsite = devWebsite,
                developerEmail = devEmail,
                developerWhatsapp = devWhatsapp,
                developerGender = devGender,
                developerDob = devDob,
                developerCountry = devCountry,
                loginEnabled = loginEnabled,
                loginUrl = loginUrl,
                signupUrl = signupUrl,
                isLoading = false,
                errorMessage = null,
                isSaved = false
            )
        } catch (e: Exception) {
            // On failure, any field values already in the state are left as they were; only the
            // flags change.
            _state.value = _state.value.copy(
                isLoading = false,
                errorMessage = e.message ?: "Failed to load manifest.",
                isSaved = false
            )
        }
    }

    fun updateName(value: String) {
        // Each update clears errorMessage and isSaved, so an old error or success message
        // disappears once the user edits a field.
        _state.value = _state.value.copy(name = value, errorMessage = null, isSaved = false)
    }

    fun updateVersion(value: String) {
        _state.value = _state.value.copy(version = value, errorMessage = null, isSaved = false)
    }

    fun updateAuthor(value: String) {
        _state.value = _state.value.copy(author = value, errorMessage = null, isSaved = false)
    }

    fun updateDeveloperName(value: String) {
        _state.value = _state.value.copy(developerName = value, errorMessage = null, isSaved = false)
    }

    fun updateDeveloperCompany(value: String) {
        _state.value = _state.value.copy(developerCompany = value, errorMessage = null, isSaved = false)
    }

    fun updateDeveloperWebsite(value: String) {
        _state.value = _state.value.copy(developerWebsite = value, errorMessage = null, isSaved = false)
    }

    fun updateDeveloperEmail(value: String) {
        _state.value = _state.value.copy(developerEmail = value, errorMessage = null, isSaved = false)
    }

    fun updateDeveloperWhatsapp(value: String) {
        _state.value = _state.value.copy(developerWhatsapp = value, errorMessage = null, isSaved = false)
    }

    fun updateDeveloperGender(value: String) {
        _state.value = _state.value.copy(developerGender = value, errorMessage = null, isSaved = false)
    }

    fun updateDeveloperDob(value: String) {
        _state.value = _state.value.copy(developerDob = value, errorMessage = null, isSaved = false)
    }

    fun updateDeveloperCountry(value: String) {
        _state.value = _state.value.copy(developerCountry = value, errorMessage = null, isSaved = false)
    }

    fun updateLoginEnabled(value: Boolean) {
        _state.value = _state.value.copy(loginEnabled = value, errorMessage = null, isSaved = false)
    }

    fun updateLoginUrl(value: String) {
        _state.value = _state.value.copy(loginUrl = value, errorMessage = null, isSaved = false)
    }

    fun updateSignupUrl(value: String) {
        _state.value = _state.value.copy(signupUrl = value, errorMessage = null, isSaved = false)
    }

    /**
     * Validates fields before saving.
     * @return String error message, or null if valid.
     */
    fun validate(): String? {
        // Checks run in order and the first failure is returned; with both name and version blank,
        // only the name message comes back.
        val current = _state.value
        if (current.name.isBlank()) return "Script name is required."
        if (current.version.isBlank()) return "Version is required."
        // The login URLs are required only while login is enabled.
        if (current.loginEnabled) {
            if (current.loginUrl.isBlank()) return "Login URL is required when login is enabled."
            if (current.signupUrl.isBlank()) return "Signup URL is required when login is enabled."
        }
        return null
    }

    /**
     * Saves the configured parameters back to manifest.json.
     * @return true if save was successful.
     */
    fun save(): Boolean {
        val errMessage = validate()
        // A validation failure sets the error and returns without touching the file or setting
        // isLoading.
        if (errMessage != null) {
            _state.value = _state.value.copy(errorMessage = errMessage, isSaved = false)
            return false
        }

        _state.value = _state.value.copy(isLoading = true, errorMessage = null, isSaved = false)
        try {
            val dir = storage.getDirectory(scriptId)
            if (dir == null) {
                throw IllegalStateException("Script directory not found: $scriptId")
            }
            val file = dir.manifest
            if (!file.exists()) {
                throw IllegalStateException("Manifest file not found.")
            }

            // Re-reads the file and overwrites only the editor's keys, so any other top-level keys
            // in the manifest are kept.
            val json = JSONObject(file.readText())
            val current = _state.value

            json.put("name", current.name)
            json.put("version", current.version)
            json.put("author", current.author)

            // Build developer object
            val dev = json.optJSONObject("developer") ?: JSONObject()
            // Reusing the existing developer object keeps any extra keys inside it that the editor
            // does not manage.
            dev.put("name", current.developerName)
            dev.put("company", current.developerCompany)
            dev.put("website", current.developerWebsite)
            dev.put("email", current.developerEmail)
            dev.put("whatsapp", current.developerWhatsapp)
            dev.put("gender", current.developerGender)
            dev.put("dob", current.developerDob)
            dev.put("country", current.developerCountry)
            json.put("developer", dev)

            // Build login configuration block
            val login = json.optJSONObject("login") ?: JSONObject()
            // The URLs are written even when login is disabled, so values typed earlier stay in
            // the file.
            login.put("enabled", current.loginEnabled)
            login.put("login_url", current.loginUrl)
            login.put("signup_url", current.signupUrl)
            json.put("login", login)

            // Write back file
            file.writeText(json.toString(4))

            // Reached only after the write succeeds; the file is written with a four-space indent.
            _state.value = _state.value.copy(isLoading = false, errorMessage = null, isSaved = true)
            return true
        } catch (e: Exception) {
            // A failed read, parse or write reports the exception message, or a generic one if the
            // message is null, and returns false.
            _state.value = _state.value.copy(
                isLoading = false,
                errorMessage = e.message ?: "Failed to save manifest.",
                isSaved = false
            )
            return false
        }
    }

    fun clearSavedState() {
        // Lets a caller reset isSaved after reacting to it, so the same save is not reported
        // twice.
        _state.value = _state.value.copy(isSaved = false)
    }
}
