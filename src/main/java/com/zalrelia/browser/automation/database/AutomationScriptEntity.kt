package com.zalrelia.browser.automation.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zalrelia.browser.automation.manifest.ScriptSource

/**
 * Persisted record of an installed marketplace script.
 *
 * This entity is storage only; it does not download or execute scripts.
 */
@Entity(
    tableName = "automation_scripts"
)
/**
 * scriptId is the only key; two installs with the same id cannot coexist, and insert with REPLACE
 * keeps only the latest.
 */
data class AutomationScriptEntity(

    /**
     * Stable script identity.
     *
     * Example:
     * "auto-subscribe"
     */
    @PrimaryKey
    val scriptId: String,



    /**
     * Marketplace display name
     */
    val name: String,



    /**
     * Script version
     *
     * Example:
     * "1.0.0"
     */
    val version: String,



    /**
     * Marketplace author
     */
    val author: String,


    /**
     * Where the script came from (for example IMPORTED).
     */
    val source: ScriptSource,



    /**
     * Whether automation is currently enabled.
     */
    val enabled: Boolean = false,



    /**
     * Installation timestamp.
     */
    val installedAt: Long,



    /**
     * Last update timestamp.
     */
    val updatedAt: Long

)
