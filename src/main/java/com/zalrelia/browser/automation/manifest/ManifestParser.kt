package com.zalrelia.browser.automation.manifest

import java.io.File
import java.util.Locale

import org.json.JSONObject

/**
 * Parses script manifest JSON into strongly typed models.
 *
 * Expected manifest schema:
 *
 * ```json
 * {
 *   "id": "com.browser.automation.github-login",
 *   "author": "example-author",
 *   "name": "GitHub Login",
 *   "version": "1.0.0",
 *   "source": "CREATED",
 *   "developer": {
 *     "name": "example-author",
 *     "company": "Example Company",
 *     "website": "https://developer.example",
 *     "email": "dev@developer.example"
 *   },
 *   "login": {
 *     "enabled": true,
 *     "login_url": "https://github.com/login",
 *     "signup_url": "https://github.com/signup"
 *   }
 * }
 * ```
 *
 * Optional fields (`company`, `website`, etc.) are accepted
 * when present but are not required.
 */
internal class ManifestParser {

    /**
     * Parses a manifest JSON file into a [ScriptManifest].
     *
     * @param file Manifest file.
     * @return Parsed manifest instance.
     * @throws IllegalArgumentException when file is missing/invalid or manifest content invalid.
     */
    fun parse(
        file: File
    ): ScriptManifest {

        // Existence and file-type checks give a clearer message than the read failure would.
        require(file.exists()) {
            "Manifest file does not exist: ${file.absolutePath}"
        }

        require(file.isFile) {
            "Manifest path is not a file: ${file.absolutePath}"
        }

        val jsonText =
            try {

                file.readText()

            } catch (throwable: Throwable) {

                // Read failures are rewrapped so callers only need to handle
                // IllegalArgumentException.
                throw IllegalArgumentException(
                    "Unable to read manifest file: ${file.absolutePath}",
                    throwable
                )
            }

        // Delegates to the text overload, so both entry points share the same validation.
        return parse(jsonText)
    }

    /**
     * Parses manifest JSON text into a [ScriptManifest].
     *
     * @param jsonText Manifest JSON content.
     * @return Parsed manifest instance.
     * @throws IllegalArgumentException when JSON is malformed or required fields are invalid.
     */
    fun parse(
        jsonText: String
    ): ScriptManifest {

        // Rejected early so blank input gets a specific message instead of a JSON syntax error.
        require(jsonText.isNotBlank()) {
            "Manifest JSON cannot be empty."
        }

        val root =
            try {

                JSONObject(jsonText)

            } catch (throwable: Throwable) {

                // Malformed JSON is rewrapped so this method throws only IllegalArgumentException.
                throw IllegalArgumentException(
                    "Invalid manifest JSON.",
                    throwable
                )
            }

        val id =
            requiredString(
                root,
                "id"
            )

        val author =
            requiredString(
                root,
                "author"
            )

        val name =
            requiredString(
                root,
                "name"
            )

        val version =
            requiredString(
                root,
                "version"
            )

        // Source is checked for presence and blankness before enum lookup, so a blank value
        // reports "cannot be empty" instead of an invalid source.
        val source =
            parseSource(
                requiredString(
                    root,
                    "source"
                )
            )

        // optJSONObject returns null both when the key is absent and when it is not an object, so
        // a string value here gets the same "requires" message.
        val developerJson =
            root.optJSONObject("developer")
                ?: throw IllegalArgumentException(
                    "Manifest requires 'developer' object."
                )

        val developer =
            DeveloperInfo(
                name =
                    requiredString(
                        developerJson,
                        "name"
                    ),

                company =
                    optionalString(
                        developerJson,
                        "company"
                    ),

                website =
                    optionalString(
                        developerJson,
                        "website"
                    ),

                email =
                    optionalString(
                        developerJson,
                        "email"
                    ),

                whatsapp =
                    optionalString(
                        developerJson,
                        "whatsapp"
                    ),

                gender =
                    optionalString(
                        developerJson,
                        "gender"
                    ),

                dob =
                    optionalString(
                        developerJson,
                        "dob"
                    ),

                country =
                    optionalString(
                        developerJson,
                        "country"
                    )
            )

        val loginJson =
            root.optJSONObject("login")
                ?: throw IllegalArgumentException(
                    "Manifest requires 'login' object."
                )

        // Presence and null are checked separately so each case gets its own message; getBoolean
        // below would otherwise throw a JSONException.
        if (!loginJson.has("enabled")) {
            throw IllegalArgumentException(
                "Manifest field 'login.enabled' is required."
            )
        }

        if (loginJson.isNull("enabled")) {
            throw IllegalArgumentException(
                "Manifest field 'login.enabled' cannot be null."
            )
        }

        val login =
            LoginConfig(
                enabled =
                    runCatching { loginJson.getBoolean("enabled") }.getOrElse {
                        throw IllegalArgumentException("Manifest field 'login.enabled' must be a boolean.", it)
                    },
                loginUrl =
                    optionalString(
                        loginJson,
                        "login_url"
                    ),

                signupUrl =
                    optionalString(
                        loginJson,
                        "signup_url"
                    )
            )

        val manifest =
            ScriptManifest(

                id =
                    id,

                author =
                    author,

                name =
                    name,

                version =
                    version,

                source =
                    source,

                developer =
                    developer,

                login =
                    login
            )

        // Validation failures of any type are rewrapped as IllegalArgumentException, keeping the
        // original as the cause.
        runCatching {

            manifest.validate()

        }.getOrElse { throwable ->

            throw IllegalArgumentException(
                "Invalid script manifest: ${throwable.message ?: "validation failed"}",
                throwable
            )
        }

        return manifest
    }

    /**
     * Returns a required non-blank string field.
     *
     * @param json JSON object to read from.
     * @param key Field key.
     * @return Trimmed string value.
     * @throws IllegalArgumentException when field is missing or blank.
     */
    private fun requiredString(
        json: JSONObject,
        key: String
    ): String {

        // Absent and explicit null are distinguished so the message tells which one occurred.
        if (!json.has(key)) {

            throw IllegalArgumentException(
                "Manifest field '$key' is required."
            )
        }

        if (json.isNull(key)) {

            throw IllegalArgumentException(
                "Manifest field '$key' cannot be null."
            )
        }

        // optString never returns null here because null was rejected above; non-string values
        // such as numbers are converted to their text, e.g. 1 becomes "1".
        val value =
            json.optString(key).trim()

        // Whitespace-only values are rejected because the value is trimmed first.
        require(value.isNotEmpty()) {
            "Manifest field '$key' cannot be empty."
        }

        return value
    }

    /**
     * Returns an optional string field, null when absent/blank.
     *
     * @param json JSON object to read from.
     * @param key Field key.
     * @return Trimmed string value or null.
     */
    private fun optionalString(
        json: JSONObject,
        key: String
    ): String? {

        // Absent, JSON null and, after trimming, whitespace-only values all become null, so
        // callers never see an empty string.
        if (!json.has(key) || json.isNull(key)) {
            return null
        }

        return json
            .optString(key)
            .trim()
            .ifEmpty { null }
    }

    /**
     * Parses [ScriptSource] enum value.
     *
     * @param rawValue Source string value.
     * @return Parsed [ScriptSource].
     * @throws IllegalArgumentException for unsupported source value.
     */
    private fun parseSource(
        rawValue: String
    ): ScriptSource {

        return try {

            // Matching is case-insensitive, e.g. "created" maps to CREATED; Locale.ROOT keeps
            // uppercasing the same regardless of device locale.
            ScriptSource.valueOf(
                rawValue.uppercase(Locale.ROOT)
            )

        } catch (exception: IllegalArgumentException) {

            // The allowed-values list is fixed text and must be updated by hand if ScriptSource
            // changes.
            throw IllegalArgumentException(
                "Invalid manifest source '$rawValue'. Allowed values: CREATED, IMPORTED, MARKETPLACE.",
                exception
            )
        }
    }
}
