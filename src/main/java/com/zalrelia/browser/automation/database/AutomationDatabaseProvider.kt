package com.zalrelia.browser.automation.database

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Thread-safe singleton database provider.
 *
 * Prevents multiple database instances.
 */
object AutomationDatabaseProvider {

    private const val DATABASE_NAME =
        "pbx_automation.db"

    /**
     * Volatile so a thread that skips the lock in get still sees a fully published instance.
     */
    @Volatile
    private var instance: AutomationDatabase? = null



    fun get(
        context: Context
    ): AutomationDatabase {

        // Double-checked locking: the fast path avoids the lock once built, and the second check
        // inside stops two threads that both saw null from building two databases.
        return instance ?: synchronized(this) {

            instance ?: buildDatabase(context).also {

                // Assigned only after buildDatabase returns, so no caller observes a half-built
                // instance.
                instance = it

            }

        }

    }



    private fun buildDatabase(
        context: Context
    ): AutomationDatabase {

        // applicationContext keeps the singleton from holding an Activity alive for the process
        // lifetime.
        return Room.databaseBuilder(

            context.applicationContext,

            AutomationDatabase::class.java,

            DATABASE_NAME

        )

            /**
             * SQL migrations only.
             *
             * Do not add fallbackToDestructiveMigration() here: it would
             * delete user-installed automation scripts whenever the entity
             * schema changes without a migration.
             */
            .addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3
            )

            .build()

    }

    /**
     * Each call goes through get, so the first call from any thread may build the database.
     */
    fun dao(
        context: Context
    ): AutomationScriptDao {

        return get(context)
            .automationScriptDao()

    }



    fun builderHistoryDao(

        context: Context

    ): BuilderHistoryDao {

        return get(context)
            .builderHistoryDao()

    }



    /**
     * Adds the `source` column by rebuilding the table.
     *
     * Existing rows are marked as IMPORTED and keep their `scriptId`,
     * installed time, and enabled state.
     */
    private val MIGRATION_1_2 =

        object : Migration(1, 2) {

            // SQLite here cannot add a NOT NULL column without a default via ALTER TABLE, so the
            // table is rebuilt: create copy, copy rows, drop old, rename.
            override fun migrate(
                database: SupportSQLiteDatabase
            ) {

                // Column types, nullability and primary key must match what onValidateSchema
                // expects for version 3, or opening fails validation.
                database.execSQL(
                    """
CREATE TABLE IF NOT EXISTS automation_scripts_new (
    scriptId TEXT NOT NULL,
    name TEXT NOT NULL,
    version TEXT NOT NULL,
    author TEXT NOT NULL,
    source TEXT NOT NULL,
    enabled INTEGER NOT NULL,
    installedAt INTEGER NOT NULL,
    updatedAt INTEGER NOT NULL,
    PRIMARY KEY(scriptId)
)
""".trimIndent()
                )

                // Every pre-existing row gets source 'IMPORTED'; that literal must stay a valid
                // ScriptSource name for toScriptSource to read it back.
                database.execSQL(
                    """
INSERT INTO automation_scripts_new (
    scriptId,
    name,
    version,
    author,
    source,
    enabled,
    installedAt,
    updatedAt
)
SELECT
    scriptId,
    name,
    version,
    author,
    'IMPORTED',
    enabled,
    installedAt,
    updatedAt
FROM automation_scripts
""".trimIndent()
                )

                // Dropped only after the copy, so the rows exist in the new table before the old
                // one goes.
                database.execSQL(
                    "DROP TABLE automation_scripts"
                )

                // The rename restores the name the entity and DAO queries use.
                database.execSQL(
                    "ALTER TABLE automation_scripts_new " +
                        "RENAME TO automation_scripts"
                )
            }
        }


    /**
     * Additive builder-history migration.
     *
     * Keeps all existing automation scripts and enabled states intact while
     * adding the builder_history table.
     */
    private val MIGRATION_2_3 =

        object : Migration(2, 3) {

            override fun migrate(
                database: SupportSQLiteDatabase
            ) {

                // IF NOT EXISTS keeps the step harmless if the table is already present; its
                // columns must match BuilderHistoryEntity exactly.
                database.execSQL(
                    """
CREATE TABLE IF NOT EXISTS builder_history (
    scriptId TEXT NOT NULL,
    name TEXT NOT NULL,
    version TEXT NOT NULL,
    createdAt INTEGER NOT NULL,
    lastEditedAt INTEGER NOT NULL,
    PRIMARY KEY(scriptId)
)
""".trimIndent()
                )
            }
            }



    /**
     * Used only for testing
     */
    fun clearForTest() {

        // Locks on the same object as get so a reset cannot interleave with a build.
        synchronized(this) {

            // Closed before clearing so the next get opens a fresh connection instead of leaking
            // the old one.
            instance?.close()

            instance = null

        }

    }

}
