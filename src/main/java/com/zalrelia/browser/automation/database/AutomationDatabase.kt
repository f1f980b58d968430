package com.zalrelia.browser.automation.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Single Room database for store persistence.
 *
 * Database file name: `pbx_automation.db`
 *
 * Tables:
 *
 * - automation_scripts
 * - builder_history
 *
 * This database only holds records:
 *
 * - marketplace records
 * - installation state
 * - enable state
 *
 * It does not execute or inject scripts.
 */
@Database(
    entities = [
        AutomationScriptEntity::class,
        BuilderHistoryEntity::class
    ],
    version = 3,
    exportSchema = true
)
/**
 * Lets Room store the ScriptSource field of AutomationScriptEntity as TEXT; without it the entity
 * would not compile.
 */
@TypeConverters(AutomationDatabaseConverters::class)
abstract class AutomationDatabase : RoomDatabase() {

    /**
     * Instances come from Room; callers reach this through AutomationDatabaseProvider rather than
     * building their own.
     */
    abstract fun automationScriptDao(): AutomationScriptDao

    abstract fun builderHistoryDao(): BuilderHistoryDao
}
