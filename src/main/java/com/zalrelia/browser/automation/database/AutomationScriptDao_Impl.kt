/*
 * Reads and writes the automation_scripts table, binding each AutomationScriptEntity to eight
 * columns and reading rows back into entities. Writes run through performSuspending on a writable
 * connection inside a transaction, and reads run read-only without one. Entity inserts, updates
 * and deletes go through the adapters built in init, which share bindEntity. The named queries
 * prepare their SQL on each call and close the statement in finally. One converter turns source
 * into text on the way in and back on the way out.
 */
package com.zalrelia.browser.automation.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class AutomationScriptDao_Impl(
  __db: RoomDatabase,
) : AutomationScriptDao {
  private val db: RoomDatabase

  /**
   * Used by insert. INSERT OR REPLACE means a row that conflicts with a unique constraint is
   * replaced by the new one.
   */
  private val insertAdapter: EntityInsertAdapter<AutomationScriptEntity>

  /**
   * Used by insertAll. INSERT OR IGNORE means conflicting rows are skipped and the stored rows are
   * kept unchanged.
   */
  private val insertAdapter_1: EntityInsertAdapter<AutomationScriptEntity>

  /**
   * One converter instance serves every bind and read, so source round-trips through the same
   * fromScriptSource and toScriptSource pair.
   */
  private val __automationDatabaseConverters: AutomationDatabaseConverters =
      AutomationDatabaseConverters()

  /**
   * Deletes by scriptId alone; the other fields of the passed entity are ignored.
   */
  private val deleteAdapter: EntityDeleteOrUpdateAdapter<AutomationScriptEntity>

  /**
   * Rewrites all eight columns of the row whose scriptId matches the entity's. OR ABORT makes a
   * constraint violation fail the statement and throw.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<AutomationScriptEntity>
  /**
   * Each adapter supplies only its SQL and how to bind an entity to it.
   */
  init {
    this.db = __db
    this.insertAdapter = object : EntityInsertAdapter<AutomationScriptEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `automation_scripts` (`scriptId`,`name`,`version`,`author`,`source`,`enabled`,`installedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AutomationScriptEntity) {
        bindEntity(statement, entity)
      }
    }
    this.insertAdapter_1 = object : EntityInsertAdapter<AutomationScriptEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `automation_scripts` (`scriptId`,`name`,`version`,`author`,`source`,`enabled`,`installedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AutomationScriptEntity) {
        bindEntity(statement, entity)
      }
    }
    this.deleteAdapter = object : EntityDeleteOrUpdateAdapter<AutomationScriptEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `automation_scripts` WHERE `scriptId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AutomationScriptEntity) {
        statement.bindText(1, entity.scriptId)
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<AutomationScriptEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `automation_scripts` SET `scriptId` = ?,`name` = ?,`version` = ?,`author` = ?,`source` = ?,`enabled` = ?,`installedAt` = ?,`updatedAt` = ? WHERE `scriptId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AutomationScriptEntity) {
        bindEntity(statement, entity)
        // The ninth parameter is the WHERE key, the entity's own scriptId.
        statement.bindText(9, entity.scriptId)
      }
    }
  }

  /**
   * The eight columns in table order; source goes through the registered converter and enabled
   * is stored as 0/1.
   */
  private fun bindEntity(statement: SQLiteStatement, entity: AutomationScriptEntity) {
    // Positions 1 to 8 follow the column list of both INSERT statements and the SET clause of the
    // UPDATE, which lets the three adapters share this binding.
    statement.bindText(1, entity.scriptId)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.version)
    statement.bindText(4, entity.author)
    statement.bindText(5, __automationDatabaseConverters.fromScriptSource(entity.source))
    val _tmp: Int = if (entity.enabled) 1 else 0
    statement.bindLong(6, _tmp.toLong())
    statement.bindLong(7, entity.installedAt)
    statement.bindLong(8, entity.updatedAt)
  }

  /**
   * Maps the current row to an entity by column name, so any SELECT * over this table works
   * whatever the column order. A missing column throws. The column indices are looked up again for
   * every row.
   */
  private fun readEntity(_stmt: SQLiteStatement): AutomationScriptEntity {
    val _columnIndexOfScriptId: Int = getColumnIndexOrThrow(_stmt, "scriptId")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
    val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
    val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
    val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
    val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    // enabled reads as true for any non-zero value, not only 1.
    return AutomationScriptEntity(
      _stmt.getText(_columnIndexOfScriptId),
      _stmt.getText(_columnIndexOfName),
      _stmt.getText(_columnIndexOfVersion),
      _stmt.getText(_columnIndexOfAuthor),
      __automationDatabaseConverters.toScriptSource(_stmt.getText(_columnIndexOfSource)),
      _stmt.getLong(_columnIndexOfEnabled).toInt() != 0,
      _stmt.getLong(_columnIndexOfInstalledAt),
      _stmt.getLong(_columnIndexOfUpdatedAt),
    )
  }

  /**
   * Replaces any conflicting row and runs writable inside a transaction.
   */
  override suspend fun insert(script: AutomationScriptEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, script)
  }

  /**
   * Inserts the whole list in one transaction. Rows that conflict are skipped rather than
   * replacing what is stored.
   */
  override suspend fun insertAll(scripts: List<AutomationScriptEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter_1.insert(_connection, scripts)
  }

  /**
   * Matches on the entity's scriptId, so a changed scriptId cannot be saved this way. A missing
   * row changes nothing and raises no error.
   */
  override suspend fun update(script: AutomationScriptEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapter.handle(_connection, script)
  }

  /**
   * Deleting an entity that is not stored changes nothing and raises no error.
   */
  override suspend fun delete(script: AutomationScriptEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapter.handle(_connection, script)
  }

  /**
   * Rows come back oldest install first, and rows with equal installedAt have no defined order. An
   * empty table gives an empty list.
   */
  override suspend fun getAll(): List<AutomationScriptEntity> {
    val _sql: String = "\n" +
            "        SELECT *\n" +
            "        FROM automation_scripts\n" +
            "        ORDER BY installedAt ASC\n" +
            "        "
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when stepping or reading a row throws.
      try {
        val _result: MutableList<AutomationScriptEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * LIMIT 1 means at most one row is read; no matching row gives null.
   */
  override suspend fun findById(scriptId: String): AutomationScriptEntity? {
    val _sql: String = "\n" +
            "        SELECT *\n" +
            "        FROM automation_scripts\n" +
            "        WHERE scriptId = ?\n" +
            "        LIMIT 1\n" +
            "        "
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scriptId)
        if (_stmt.step()) readEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * SELECT EXISTS always yields one row holding 0 or 1, so the false branch covers only a step
   * that yields no row.
   */
  override suspend fun exists(scriptId: String): Boolean {
    val _sql: String = "\n" +
            "        SELECT EXISTS(\n" +
            "            SELECT 1\n" +
            "            FROM automation_scripts\n" +
            "            WHERE scriptId = ?\n" +
            "        )\n" +
            "        "
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scriptId)
        if (_stmt.step()) _stmt.getLong(0).toInt() != 0 else false
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no ORDER BY, so if several rows are enabled SQLite may return any one of them. If
   * none is enabled, the result is null.
   */
  override suspend fun getEnabled(): AutomationScriptEntity? {
    val _sql: String = "\n" +
            "        SELECT *\n" +
            "        FROM automation_scripts\n" +
            "        WHERE enabled = 1\n" +
            "        LIMIT 1\n" +
            "        "
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) readEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike enable and disable, this also stamps updatedAt with the caller's value. An unknown
   * scriptId updates no row and raises no error.
   */
  override suspend fun setEnabled(scriptId: String, enabled: Boolean, updatedAt: Long) {
    val _sql: String = "\n" +
            "        UPDATE automation_scripts\n" +
            "        SET enabled = ?,\n" +
            "            updatedAt = ?\n" +
            "        WHERE scriptId = ?\n" +
            "        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(1, _tmp.toLong())
        _stmt.bindLong(2, updatedAt)
        _stmt.bindText(3, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the flag on every row and leaves updatedAt untouched.
   */
  override suspend fun disableAll() {
    val _sql: String = "\n" +
            "        UPDATE automation_scripts\n" +
            "        SET enabled = 0\n" +
            "        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the flag on this row only and leaves the other rows and updatedAt as they are. Several
   * rows can therefore be enabled at once unless disableAll runs first.
   */
  override suspend fun enable(scriptId: String) {
    val _sql: String = "\n" +
            "        UPDATE automation_scripts\n" +
            "        SET enabled = 1\n" +
            "        WHERE scriptId = ?\n" +
            "        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the flag on this row only; updatedAt is left as it was.
   */
  override suspend fun disable(scriptId: String) {
    val _sql: String = "\n" +
            "        UPDATE automation_scripts\n" +
            "        SET enabled = 0\n" +
            "        WHERE scriptId = ?\n" +
            "        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key without needing an entity; an unknown scriptId deletes nothing.
   */
  override suspend fun deleteById(scriptId: String) {
    val _sql: String = "\n" +
            "        DELETE FROM automation_scripts\n" +
            "        WHERE scriptId = ?\n" +
            "        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always returns one row, so the 0 fallback is reached only if no row comes back. An
   * empty table also gives 0.
   */
  override suspend fun count(): Int {
    val _sql: String = "\n" +
            "        SELECT COUNT(*)\n" +
            "        FROM automation_scripts\n" +
            "        "
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * AutomationDatabaseConverters is not a @ProvidedTypeConverter, so it is built here rather
     * than supplied by the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
