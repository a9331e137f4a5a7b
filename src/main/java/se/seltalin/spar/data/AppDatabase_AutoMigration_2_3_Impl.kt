/*
 * Moves the schema from version 2 to 3 by adding two nullable INTEGER columns to `track`.
 */
package se.seltalin.spar.data

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Adds the GPX save markers to `track`.
 */
@Suppress(names = ["unused", "ClassName", "RedundantVisibilityModifier", "RemoveRedundantQualifierName"])
internal class AppDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
  public override suspend fun migrate(connection: SQLiteConnection): Unit {
    // DEFAULT NULL leaves both markers unset on every existing track, so older rows read as never
    // saved to GPX.
    connection.execSQL("ALTER TABLE `track` ADD COLUMN `gpx_saved_at` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `track` ADD COLUMN `gpx_saved_points` INTEGER DEFAULT NULL")
  }
}
