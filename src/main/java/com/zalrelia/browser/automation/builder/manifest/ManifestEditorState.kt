/*
 * Holds one immutable snapshot of a manifest editor form: name, version, author and developer
 * details, a login toggle with its URLs, and loading, saving, saved and error status.
 */
package com.zalrelia.browser.automation.builder.manifest

/**
 * Every field has a default, so a no-argument call gives a blank form with all flags false and no
 * error, and copy() changes only the named fields.
 */
data class ManifestEditorState(
    val name: String = "",
    val version: String = "",
    val author: String = "",
    val developerName: String = "",
    val developerCompany: String = "",
    val developerWebsite: String = "",
    val developerEmail: String = "",
    val developerWhatsapp: String = "",
    val developerGender: String = "",
    val developerDob: String = "",
    val developerCountry: String = "",
    val loginEnabled: Boolean = false,
    val loginUrl: String = "",
    val signupUrl: String = "",
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val isSaved: Boolean = false,
)
