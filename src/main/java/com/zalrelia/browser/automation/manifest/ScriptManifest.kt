package com.zalrelia.browser.automation.manifest

/** The typed content of a package's manifest.json. */
data class ScriptManifest(
    val id: String,
    val author: String,
    val name: String,
    val version: String,
    val source: ScriptSource,
    val developer: DeveloperInfo,
    val login: LoginConfig
) {
    /**
     * @throws IllegalArgumentException if a required field is blank or the id could leave its folder.
     */
    fun validate() {
        require(id.isNotBlank()) { "Manifest id cannot be empty." }
        // Any "..", even inside a name like a..b, is refused.
        require(!id.contains("/") && !id.contains("\\") && !id.contains("..")) {
            "Manifest id contains invalid characters: $id"
        }
        require(author.isNotBlank()) { "Manifest author cannot be empty." }
        require(name.isNotBlank()) { "Manifest name cannot be empty." }
        require(version.isNotBlank()) { "Manifest version cannot be empty." }
        // Nested checks run last, so a blank top-level field is reported before them.
        developer.validate()
        login.validate()
    }
}
