/*
 * Lets Room store ScriptSource as its constant name text and read it back.
 */
package com.zalrelia.browser.automation.database

import androidx.room.TypeConverter
import com.zalrelia.browser.automation.manifest.ScriptSource

/**
 * Room type converters.
 *
 * Converts ScriptSource enum into persisted string
 */
class AutomationDatabaseConverters {

    @TypeConverter
    fun fromScriptSource(
        source: ScriptSource
    ): String {

        return source.name

    }


    @TypeConverter
    fun toScriptSource(
        value: String
    ): ScriptSource {

        // A stored name with no matching constant throws IllegalArgumentException.
        return ScriptSource.valueOf(value)

    }

}
