package com.zalrelia.browser.automation.database

import androidx.room.TypeConverter
import com.zalrelia.browser.automation.manifest.ScriptSource

/**
 * Type converter for ScriptSource enum
 * Used by Room to convert ScriptSource to/from String for database storage
 */
class ScriptSourceConverter {
    
    @TypeConverter
    fun fromScriptSource(source: ScriptSource): String {
        // Stored by enum constant name, so renaming a constant breaks reading rows already saved
        // under the old name.
        return source.name
    }
    
    @TypeConverter
    fun toScriptSource(value: String): ScriptSource {
        return try {
            // valueOf is case-sensitive and must match the stored name exactly.
            ScriptSource.valueOf(value)
        } catch (e: IllegalArgumentException) {
            // Rethrown with the offending value in the message and the original exception attached
            // as its cause.
            throw IllegalArgumentException("Unknown ScriptSource value: $value", e)
        }
    }
}
