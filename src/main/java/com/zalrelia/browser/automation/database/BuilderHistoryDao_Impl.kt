/*
 * Stores and reads one row per script in the builder_history table through Room. Writes (insert,
 * update, updateLastEdited, deleteByScriptId) run on a writable connection inside a transaction.
 * Reads run read-only without one. Each query prepares its own statement and closes it in finally,
 * so no statement outlives its call. The two adapters built in init hold fixed SQL and bind entity
 * fields by position, so any change to the entity's fields or to the column lists must keep those
 * bind positions matching.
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
internal class BuilderHistoryDao_Impl(
  __db: RoomDatabase,
) : BuilderHistoryDao {
  private val db: RoomDatabase

  /**
   * Binds the five fields into an INSERT OR REPLACE. Inserting a scriptId that already exists
   * therefore replaces the whole stored row, createdAt included, instead of failing.
   */
  private val insertAdapter: EntityInsertAdapter<BuilderHistoryEntity>

  /**
   * Binds an UPDATE keyed on scriptId. Position 6 repeats scriptId for the WHERE clause, so the
   * key column is set to its own value and never changes.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<BuilderHistoryEntity>
  init {
    this.db = __db
    this.insertAdapter = object : EntityInsertAdapter<BuilderHistoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `builder_history` (`scriptId`,`name`,`version`,`createdAt`,`lastEditedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BuilderHistoryEntity) {
        statement.bindText(1, entity.scriptId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.version)
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.lastEditedAt)
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<BuilderHistoryEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `builder_history` SET `scriptId` = ?,`name` = ?,`version` = ?,`createdAt` = ?,`lastEditedAt` = ? WHERE `scriptId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BuilderHistoryEntity) {
        statement.bindText(1, entity.scriptId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.version)
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.lastEditedAt)
        statement.bindText(6, entity.scriptId)
      }
    }
  }

  override suspend fun insert(entity: BuilderHistoryEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, entity)
  }

  /**
   * If no row has the entity's scriptId, the UPDATE matches nothing and the call returns without
   * error. The affected-row count from handle is discarded.
   */
  override suspend fun update(entity: BuilderHistoryEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapter.handle(_connection, entity)
  }

  /**
   * Returns every row, most recently edited first, and an empty table gives an empty list. For
   * rows with lastEditedAt 100 and 300, the 300 row comes first.
   */
  override suspend fun getAll(): List<BuilderHistoryEntity> {
    val _sql: String = "\n" +
            "        SELECT *\n" +
            "        FROM builder_history\n" +
            "        ORDER BY lastEditedAt DESC\n" +
            "        "
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each column index is looked up by name once, before stepping, so the column order of
        // SELECT * does not matter. A missing column throws rather than reading the wrong value.
        val _columnIndexOfScriptId: Int = getColumnIndexOrThrow(_stmt, "scriptId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastEditedAt: Int = getColumnIndexOrThrow(_stmt, "lastEditedAt")
        val _result: MutableList<BuilderHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BuilderHistoryEntity
          val _tmpScriptId: String
          _tmpScriptId = _stmt.getText(_columnIndexOfScriptId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastEditedAt: Long
          _tmpLastEditedAt = _stmt.getLong(_columnIndexOfLastEditedAt)
          _item = BuilderHistoryEntity(_tmpScriptId,_tmpName,_tmpVersion,_tmpCreatedAt,_tmpLastEditedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Because scriptId is the primary key, at most one row can match. LIMIT 1 stops after it, and no
   * match yields null.
   */
  override suspend fun findByScriptId(scriptId: String): BuilderHistoryEntity? {
    val _sql: String = "\n" +
            "        SELECT *\n" +
            "        FROM builder_history\n" +
            "        WHERE scriptId = ?\n" +
            "        LIMIT 1\n" +
            "        "
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scriptId)
        val _columnIndexOfScriptId: Int = getColumnIndexOrThrow(_stmt, "scriptId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastEditedAt: Int = getColumnIndexOrThrow(_stmt, "lastEditedAt")
        val _result: BuilderHistoryEntity?
        if (_stmt.step()) {
          val _tmpScriptId: String
          _tmpScriptId = _stmt.getText(_columnIndexOfScriptId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastEditedAt: Long
          _tmpLastEditedAt = _stmt.getLong(_columnIndexOfLastEditedAt)
          _result = BuilderHistoryEntity(_tmpScriptId,_tmpName,_tmpVersion,_tmpCreatedAt,_tmpLastEditedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * SELECT EXISTS always yields exactly one row, holding 1 when the id is stored and 0 otherwise,
   * so the result is that value != 0. The false branch only covers a step that returns no row.
   */
  override suspend fun exists(scriptId: String): Boolean {
    val _sql: String = "\n" +
            "        SELECT EXISTS(\n" +
            "            SELECT 1\n" +
            "            FROM builder_history\n" +
            "            WHERE scriptId = ?\n" +
            "        )\n" +
            "        "
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scriptId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) is read as a Long and narrowed to Int. An empty table gives 0.
   */
  override suspend fun count(): Int {
    val _sql: String = "\n" +
            "        SELECT COUNT(*)\n" +
            "        FROM builder_history\n" +
            "        "
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only lastEditedAt and leaves createdAt, name and version as stored. An unknown
   * scriptId updates no row and raises no error.
   */
  override suspend fun updateLastEdited(scriptId: String, lastEditedAt: Long) {
    val _sql: String = "\n" +
            "        UPDATE builder_history\n" +
            "        SET lastEditedAt = ?\n" +
            "        WHERE scriptId = ?\n" +
            "        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, lastEditedAt)
        // Bind positions follow the order of the ? marks in the SQL: the timestamp comes first in
        // SET, and the id second in WHERE.
        _argIndex = 2
        _stmt.bindText(_argIndex, scriptId)
        // step executes the UPDATE. Its return value is ignored because the statement produces no
        // result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that is not stored removes nothing and does not throw.
   */
  override suspend fun deleteByScriptId(scriptId: String) {
    val _sql: String = "\n" +
            "        DELETE FROM builder_history\n" +
            "        WHERE scriptId = ?\n" +
            "        "
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scriptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because the entity's columns are only String and Long, which need no type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
