/*
 * Wraps the builder-history DAO from the shared automation database in suspend calls keyed by
 * script id. Callers can record, look up, update, touch and remove history rows without handling
 * the DAO. Only add and updateLastEdited stamp the current time; the other calls pass their
 * arguments straight to the DAO.
 */
package com.zalrelia.browser.automation.builder.manager

import android.content.Context
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.database.BuilderHistoryDao
import com.zalrelia.browser.automation.database.BuilderHistoryEntity

class BuilderHistoryManager(
    context: Context
) {

    /**
     * Keeping the application context instead of the caller's context means this manager does not
     * hold on to a short-lived activity.
     */
    private val appContext = context.applicationContext

    private val dao: BuilderHistoryDao = AutomationDatabaseProvider.get(appContext).builderHistoryDao()

    suspend fun getHistory(): List<BuilderHistoryEntity> {
        return dao.getAll()
    }

    suspend fun find(
        scriptId: String
    ): BuilderHistoryEntity? {
        return dao.findByScriptId(scriptId)
    }

    suspend fun add(
        scriptId: String,
        name: String,
        version: String
    ) {
        // A single timestamp fills both fields, so a new row starts with createdAt equal to
        // lastEditedAt.
        val now = System.currentTimeMillis()

        dao.insert(
            BuilderHistoryEntity(
                scriptId = scriptId,
                name = name,
                version = version,
                createdAt = now,
                lastEditedAt = now
            )
        )
    }

    suspend fun update(
        entity: BuilderHistoryEntity
    ) {
        dao.update(entity)
    }

    suspend fun updateLastEdited(
        scriptId: String
    ) {
        dao.updateLastEdited(
            scriptId = scriptId,
            lastEditedAt = System.currentTimeMillis()
        )
    }

    suspend fun delete(
        scriptId: String
    ) {
        dao.deleteByScriptId(scriptId)
    }

    suspend fun exists(
        scriptId: String
    ): Boolean {
        return dao.exists(scriptId)
    }

    suspend fun count(): Int {
        return dao.count()
    }
}
