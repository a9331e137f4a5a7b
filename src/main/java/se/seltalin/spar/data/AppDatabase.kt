/*
 * Defines the Room database that hands out the point, session and track DAOs, and builds it with
 * one shared configuration. open wraps the bundled SQLite driver in DurableDriver, registers the
 * hand-written 5 to 6 migration, turns on write-ahead logging with a pool of four readers and one
 * writer, and runs queries on Dispatchers.IO.
 */
package se.seltalin.spar.data

import android.content.Context
import androidx.room3.Room
import androidx.room3.RoomDatabase
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.Dispatchers

/**
 * The app's Room database, stored in [NAME]. Open it through [open].
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun pointDao(): PointDao

    abstract fun sessionDao(): SessionDao

    abstract fun trackDao(): TrackDao

    /** Spec for the 1 -> 2 migration, which drops the `upload` table. */
    class DropUpload : AutoMigrationSpec

    companion object {
        const val NAME = "gps.db"

        /** Adds the trakt id and area to `track`, with a unique index on the id. */
        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override suspend fun migrate(connection: SQLiteConnection) {
                // The two new columns have no default, so every track that exists before the
                // upgrade holds NULL in both.
                connection.execSQL("ALTER TABLE `track` ADD COLUMN `trakt_id` TEXT")
                connection.execSQL("ALTER TABLE `track` ADD COLUMN `trakt_area` TEXT")
                // SQLite treats NULLs as distinct in a UNIQUE index, so the existing rows, all
                // NULL after the ALTER above, still satisfy it. IF NOT EXISTS lets the statement
                // succeed when the index is already there.
                connection.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_track_trakt_id` ON `track` (`trakt_id`)"
                )
            }
        }

        /**
         * Passes the application context, so the database keeps no reference to a shorter-lived
         * context that was handed in. The name defaults to NAME and can be overridden to open a
         * separate file.
         */
        fun open(context: Context, name: String = NAME): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, name)
                .setDriver(DurableDriver(BundledSQLiteDriver()))
                .addMigrations(MIGRATION_5_6)
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .setMultipleConnectionPool(4, 1)
                .setQueryCoroutineContext(Dispatchers.IO)
                .build()
    }
}
