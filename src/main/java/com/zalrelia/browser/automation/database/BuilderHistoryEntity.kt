/*
 * Defines the builder_history table row, keyed by scriptId, with a unique index on scriptId and a
 * plain index on lastEditedAt.
 */
package com.zalrelia.browser.automation.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "builder_history",
    indices = [
        Index(value = ["scriptId"], unique = true),
        Index(value = ["lastEditedAt"])
    ]
)
data class BuilderHistoryEntity(
    @PrimaryKey val scriptId: String,
    val name: String,
    val version: String,
    val createdAt: Long,
    val lastEditedAt: Long
)
