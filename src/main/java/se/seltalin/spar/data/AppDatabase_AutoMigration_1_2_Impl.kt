/*
 * Moves the schema from version 1 to 2 by removing the `upload` table, then passes the same
 * connection to DropUpload's post-migrate hook.
 */
package se.seltalin.spar.data

import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Drops the `upload` table, then runs the [AppDatabase.DropUpload] callback.
 */
@Suppress(names = ["unused", "ClassName", "RedundantVisibilityModifier", "RemoveRedundantQualifierName"])
internal class AppDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
  private val callback: AutoMigrationSpec = AppDatabase.DropUpload()

  public override suspend fun migrate(connection: SQLiteConnection): Unit {
    // There is no IF EXISTS, so the migration fails if the table is absent at version 1.
    connection.execSQL("DROP TABLE `upload`")
    callback.onPostMigrate(connection)
  }
}
