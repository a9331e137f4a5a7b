/*
 * Moves the schema from version 4 to 5 by adding two nullable INTEGER columns to `track`.
 */
package se.seltalin.spar.data

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Adds the upload markers to `track`.
 */
@Suppress(names = ["unused", "ClassName", "RedundantVisibilityModifier", "RemoveRedundantQualifierName"])
internal class AppDatabase_AutoMigration_4_5_Impl : Migration(4, 5) {
  public override suspend fun migrate(connection: SQLiteConnection): Unit {
    // Both columns default to NULL, so a track that exists before the upgrade has no upload marker
    // until one is written.
    connection.execSQL("ALTER TABLE `track` ADD COLUMN `uploaded_at` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `track` ADD COLUMN `uploaded_points` INTEGER DEFAULT NULL")
  }
}
