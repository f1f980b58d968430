package com.zalrelia.browser.automation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * Persistence access for script builder drafts.
 *
 * Builder metadata only.
 */
@Dao
interface BuilderHistoryDao {


    /**
     * Returns all created/edited builder scripts ordered by most recently edited.
     */
    @Query(
        """
        SELECT *
        FROM builder_history
        ORDER BY lastEditedAt DESC
        """
    )
    /**
     * Newest edit first; drafts with equal lastEditedAt come back in unspecified order.
     */
    suspend fun getAll():
            List<BuilderHistoryEntity>



    /**
     * Returns a single builder draft by id.
     */
    @Query(
        """
        SELECT *
        FROM builder_history
        WHERE scriptId = :scriptId
        LIMIT 1
        """
    )
    suspend fun findByScriptId(
        scriptId: String
    ): BuilderHistoryEntity?



    /**
     * Inserts a builder draft, replacing one with the same scriptId.
     */
    @Insert(
        onConflict =
            OnConflictStrategy.REPLACE
    )
    /**
     * REPLACE rewrites the whole row, so createdAt from the new entity replaces the stored one.
     */
    suspend fun insert(
        entity: BuilderHistoryEntity
    )



    /**
     * Updates an existing builder draft.
     */
    @Update
    suspend fun update(
        entity: BuilderHistoryEntity
    )



    /**
     * Deletes a builder draft permanently.
     */
    @Query(
        """
        DELETE FROM builder_history
        WHERE scriptId = :scriptId
        """
    )
    /**
     * Removes only the builder_history row; any automation_scripts row with the same scriptId
     * stays.
     */
    suspend fun deleteByScriptId(
        scriptId: String
    )



    /**
     * Returns whether a draft already exists.
     */
    @Query(
        """
        SELECT EXISTS(
            SELECT 1
            FROM builder_history
            WHERE scriptId = :scriptId
        )
        """
    )
    suspend fun exists(
        scriptId: String
    ): Boolean



    /**
     * Updates only lastEditedAt value.
     */
    @Query(
        """
        UPDATE builder_history
        SET lastEditedAt = :lastEditedAt
        WHERE scriptId = :scriptId
        """
    )
    /**
     * Only lastEditedAt changes; a missing scriptId updates nothing.
     */
    suspend fun updateLastEdited(
        scriptId: String,
        lastEditedAt: Long
    )



    /**
     * Total builder history count.
     */
    @Query(
        """
        SELECT COUNT(*)
        FROM builder_history
        """
    )
    suspend fun count(): Int

}
