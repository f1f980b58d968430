/*
 * Declares suspend queries over automation_scripts that read, insert, update, toggle and delete
 * installed script records keyed by scriptId. Enable state changes in two ways: setEnabled also
 * stamps updatedAt, while enable, disable and disableAll change only the flag. Nothing here limits
 * how many rows are enabled at once, so a single active script holds only if disableAll runs
 * before enable.
 */
package com.zalrelia.browser.automation.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * Access methods for marketplace scripts.
 *
 * This DAO is ONLY responsible for:
 *
 * - loading script records
 * - storing installation records
 * - changing enable state
 *
 * It does NOT:
 *
 * - download scripts
 * - execute scripts
 * - modify browser state
 */
@Dao
interface AutomationScriptDao {


    /**
     * Returns all installed scripts
     */
    @Query(
        """
        SELECT *
        FROM automation_scripts
        ORDER BY installedAt ASC
        """
    )
    /**
     * Rows with equal installedAt come back in no fixed order.
     */
    suspend fun getAll():
            List<AutomationScriptEntity>



    /**
     * Find individual script
     */
    @Query(
        """
        SELECT *
        FROM automation_scripts
        WHERE scriptId = :scriptId
        LIMIT 1
        """
    )
    suspend fun findById(
        scriptId: String
    ): AutomationScriptEntity?



    /**
     * Check existence
     */
    @Query(
        """
        SELECT EXISTS(
            SELECT 1
            FROM automation_scripts
            WHERE scriptId = :scriptId
        )
        """
    )
    suspend fun exists(
        scriptId: String
    ): Boolean



    /**
     * Returns the first enabled script, if any.
     */
    @Query(
        """
        SELECT *
        FROM automation_scripts
        WHERE enabled = 1
        LIMIT 1
        """
    )
    /**
     * With no ORDER BY, the row returned is undefined when several are enabled.
     */
    suspend fun getEnabled():
            AutomationScriptEntity?



    /**
     * Install script
     */
    @Insert(
        onConflict =
            OnConflictStrategy.REPLACE
    )
    /**
     * REPLACE removes the row with the same scriptId and inserts the new one, so a reinstall takes
     * its enabled flag from the passed entity.
     */
    suspend fun insert(
        script: AutomationScriptEntity
    )



    /**
     * Insert many.
     */
    @Insert(
        onConflict =
            OnConflictStrategy.IGNORE
    )
    /**
     * IGNORE skips each entity whose scriptId already exists, leaving the stored row and its
     * enabled state unchanged.
     */
    suspend fun insertAll(
        scripts: List<AutomationScriptEntity>
    )



    /**
     * Update metadata
     */
    @Update
    suspend fun update(
        script: AutomationScriptEntity
    )



    /**
     * Enable/disable helper
     */
    @Query(
        """
        UPDATE automation_scripts
        SET enabled = :enabled,
            updatedAt = :updatedAt
        WHERE scriptId = :scriptId
        """
    )
    /**
     * The Boolean is stored as 1 or 0. An unknown scriptId updates no rows and raises no error.
     */
    suspend fun setEnabled(
        scriptId: String,
        enabled: Boolean,
        updatedAt: Long
    )



    /**
     * Disables every script.
     */
    @Query(
        """
        UPDATE automation_scripts
        SET enabled = 0
        """
    )
    suspend fun disableAll()



    /**
     * Unlike setEnabled, this leaves updatedAt untouched.
     */
    @Query(
        """
        UPDATE automation_scripts
        SET enabled = 1
        WHERE scriptId = :scriptId
        """
    )
    suspend fun enable(
        scriptId: String
    )



    /**
     * Also leaves updatedAt untouched.
     */
    @Query(
        """
        UPDATE automation_scripts
        SET enabled = 0
        WHERE scriptId = :scriptId
        """
    )
    suspend fun disable(
        scriptId: String
    )



    /**
     * Delete uninstall record
     */
    @Delete
    suspend fun delete(
        script: AutomationScriptEntity
    )



    /**
     * Deletes by key alone, so no loaded entity is needed; an unknown id deletes nothing.
     */
    @Query(
        """
        DELETE FROM automation_scripts
        WHERE scriptId = :scriptId
        """
    )
    suspend fun deleteById(
        scriptId: String
    )



    @Query(
        """
        SELECT COUNT(*)
        FROM automation_scripts
        """
    )
    suspend fun count(): Int

}
