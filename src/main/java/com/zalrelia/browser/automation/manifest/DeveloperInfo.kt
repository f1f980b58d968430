package com.zalrelia.browser.automation.manifest

data class DeveloperInfo(

    /**
     * Developer name (required)
     */
    val name: String,

    /**
     * Company / organization (optional)
     */
    val company: String? = null,

    /**
     * Website (optional)
     */
    val website: String? = null,

    /**
     * Contact email (optional)
     */
    val email: String? = null,

    /**
     * Contact whatsapp (optional)
     */
    val whatsapp: String? = null,

    /**
     * Developer gender (optional)
     */
    val gender: String? = null,

    /**
     * Date of birth (optional)
     */
    val dob: String? = null,

    /**
     * country (optional)
     */
    val country: String? = null

) {
    /**
     * Validate required developer metadata.
     *
     * @throws IllegalArgumentException if invalid
     */
    fun validate() {

        // Only the name is checked; all other fields may be null or blank.
        require(name.isNotBlank()) { "Developer name cannot be empty." }
    }

    /**
     * Returns true if the value is present and not blank.
     */
    private fun hasValue(value: String?): Boolean {

        // Null, empty and whitespace-only strings all count as absent.
        return !value.isNullOrBlank()
    }

    /**
     * Indicates whether at least one meaningful developer field exists.
     */
    fun hasDisplayInformation(): Boolean {

        // Email, whatsapp, gender, dob and country are not considered here, so a developer with
        // only an email has no display information unless the name is set.
        return hasValue(name)
                || hasValue(company)
                || hasValue(website)
    }
}
