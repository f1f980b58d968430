/*
 * Provides the concrete AutomationDatabase. On a fresh file it creates the automation_scripts and
 * builder_history tables, and on each open it checks that both live tables match the expected
 * columns. It hands out one lazily built DAO of each kind. The open delegate carries schema
 * version 3 and the hash string that createAllTables writes into room_master_table. The same two
 * table names appear in createAllTables, dropAllTables, onValidateSchema, the invalidation tracker
 * and clearAllTables, so a new table has to be added in every one of them. No auto-migrations are
 * declared, so upgrades depend on the Migration objects given to the builder.
 */
package com.zalrelia.browser.automation.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AutomationDatabase_Impl : AutomationDatabase() {
  /**
   * The DAO is built on the first call to automationScriptDao() and reused after that. Kotlin lazy
   * is synchronized by default, so concurrent first calls still get a single instance.
   */
  private val _automationScriptDao: Lazy<AutomationScriptDao> = lazy {
    AutomationScriptDao_Impl(this)
  }

  /**
   * The same lazy, single-instance rule applies to the builder history DAO.
   */
  private val _builderHistoryDao: Lazy<BuilderHistoryDao> = lazy {
    BuilderHistoryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 3 must equal the version declared on AutomationDatabase. The first string is the
    // exact value createAllTables stores as identity_hash, so the two must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "543b4ea48db13c74a42a2eec247b3019", "3ce12f0b6d6ccaae246759b426748fd2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column names, types and NOT NULL flags must match both the entity and the table rebuilt
        // by MIGRATION_1_2, or onValidateSchema rejects databases that were reached by migration.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `automation_scripts` (`scriptId` TEXT NOT NULL, `name` TEXT NOT NULL, `version` TEXT NOT NULL, `author` TEXT NOT NULL, `source` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `installedAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`scriptId`))")
        // Matches the table MIGRATION_2_3 creates, so fresh installs and upgraded version 2
        // databases end with the same builder_history schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `builder_history` (`scriptId` TEXT NOT NULL, `name` TEXT NOT NULL, `version` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastEditedAt` INTEGER NOT NULL, PRIMARY KEY(`scriptId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row with id 42, so running this again overwrites the
        // stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '543b4ea48db13c74a42a2eec247b3019')")
      }

      // Drops only the two app tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `automation_scripts`")
        connection.execSQL("DROP TABLE IF EXISTS `builder_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up the invalidation tracker on every open, so changes to the tracked tables can be
      // observed.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before any migration runs.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table from column name, type, not-null flag and
      // primary-key position, reads the live table with TableInfo.read, and compares the two. The
      // first mismatch returns a failed result whose message prints both the expected and the
      // found layout.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAutomationScripts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary-key position 1 marks scriptId as the only key column; every other column uses 0.
        _columnsAutomationScripts.put("scriptId", TableInfo.Column("scriptId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("version", TableInfo.Column("version", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("author", TableInfo.Column("author", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("installedAt", TableInfo.Column("installedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAutomationScripts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAutomationScripts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAutomationScripts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAutomationScripts: TableInfo = TableInfo("automation_scripts",
            _columnsAutomationScripts, _foreignKeysAutomationScripts, _indicesAutomationScripts)
        val _existingAutomationScripts: TableInfo =
            TableInfo.read(connection, "automation_scripts")
        // Any column difference, such as a changed type or nullability, fails here.
        // automation_scripts is checked and reported before builder_history.
        if (!_infoAutomationScripts.equals(_existingAutomationScripts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |automation_scripts(com.zalrelia.browser.automation.database.AutomationScriptEntity).
              | Expected:
              |""".trimMargin() + _infoAutomationScripts + """
              |
              | Found:
              |""".trimMargin() + _existingAutomationScripts)
        }
        val _columnsBuilderHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBuilderHistory.put("scriptId", TableInfo.Column("scriptId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderHistory.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderHistory.put("version", TableInfo.Column("version", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderHistory.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBuilderHistory.put("lastEditedAt", TableInfo.Column("lastEditedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBuilderHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBuilderHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBuilderHistory: TableInfo = TableInfo("builder_history", _columnsBuilderHistory,
            _foreignKeysBuilderHistory, _indicesBuilderHistory)
        val _existingBuilderHistory: TableInfo = TableInfo.read(connection, "builder_history")
        // Reached only after automation_scripts has matched.
        if (!_infoBuilderHistory.equals(_existingBuilderHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |builder_history(com.zalrelia.browser.automation.database.BuilderHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoBuilderHistory + """
              |
              | Found:
              |""".trimMargin() + _existingBuilderHistory)
        }
        // Both tables matched their expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps are empty, so only the two named tables are watched for
   * changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, shadowTablesMap, _viewTables, "automation_scripts",
        "builder_history")
  }

  /**
   * Deletes the rows of both tables; a table added later must be named here as well.
   */
  public override fun clearAllTables() {
    super.performClear(false, "automation_scripts", "builder_history")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AutomationScriptDao::class, AutomationScriptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BuilderHistoryDao::class, BuilderHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so every version change depends on hand-written Migration objects.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily created instance on every call.
   */
  public override fun automationScriptDao(): AutomationScriptDao = _automationScriptDao.value

  public override fun builderHistoryDao(): BuilderHistoryDao = _builderHistoryDao.value
}
