/*
 * Moves the schema from version 3 to 4 by adding one column to `session`.
 */
package se.seltalin.spar.data

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Adds `start_reason` to `session`.
 */
@Suppress(names = ["unused", "ClassName", "RedundantVisibilityModifier", "RemoveRedundantQualifierName"])
internal class AppDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
  public override suspend fun migrate(connection: SQLiteConnection): Unit {
    // Existing sessions get NULL, which Converters.toStartReason maps to a null StartReason
    // instead of throwing.
    connection.execSQL("ALTER TABLE `session` ADD COLUMN `start_reason` TEXT DEFAULT NULL")
  }
}
