/*
 * Describes to Room the schema of three linked tables, where each session row references a track
 * and each point row references a session. createAllTables builds the tables, indexes and identity
 * row on a fresh file. onOpen configures every connection and then starts the database's
 * invalidation tracker. onPreMigrate clears FTS sync triggers before upgrade steps run.
 * onValidateSchema compares the file's actual layout with the expected one, table by table.
 */
package se.seltalin.spar.data

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Holds the AppDatabase_Impl only to hand it the configured connection in onOpen. The superclass
 * call fixes schema version 6 and two hash strings, the first of which is the same value
 * createAllTables writes into room_master_table.
 */
public class AppDatabaseOpenDelegate(
  private val database: AppDatabase_Impl,
) : RoomOpenDelegate(6, "3fc9fbdd6b2bc89c1d91ed8718794500", "51c1f26dccbf096600ab921caee475a6") {
  public override suspend fun createAllTables(connection: SQLiteConnection) {
    // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row. archived has DEFAULT 0, so
    // an insert that omits it stores 0 instead of failing NOT NULL. The bounding-box, saved and
    // uploaded columns allow NULL.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `track` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `last_used_at` INTEGER NOT NULL, `archived` INTEGER NOT NULL DEFAULT 0, `min_lat` REAL, `min_lon` REAL, `max_lat` REAL, `max_lon` REAL, `gpx_saved_at` INTEGER, `gpx_saved_points` INTEGER, `uploaded_at` INTEGER, `uploaded_points` INTEGER, `trakt_id` TEXT, `trakt_area` TEXT)")
    // SQLite treats NULLs as distinct in a unique index, so any number of tracks may have a null
    // trakt_id. A second track with the same non-null trakt_id, say "a", is rejected with a
    // constraint error.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_track_trakt_id` ON `track` (`trakt_id`)")
    // track_id must name an existing track once foreign keys are enabled in onOpen. With NO
    // ACTION, deleting a track that still has sessions fails instead of cascading.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `track_id` INTEGER NOT NULL, `started_at` INTEGER NOT NULL, `ended_at` INTEGER, `boot_count` INTEGER, `stop_reason` TEXT, `point_count` INTEGER NOT NULL DEFAULT 0, `start_reason` TEXT, FOREIGN KEY(`track_id`) REFERENCES `track`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_session_track_id` ON `session` (`track_id`)")
    // The same rule holds for point rows and their session. t, received_at, lat, lon, accuracy and
    // provider are required, while the elapsed, altitude, speed and bearing readings may be NULL.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `point` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` INTEGER NOT NULL, `t` INTEGER NOT NULL, `elapsed_ns` INTEGER, `boot_count` INTEGER, `received_at` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `accuracy` REAL NOT NULL, `alt` REAL, `alt_accuracy` REAL, `speed` REAL, `speed_accuracy` REAL, `bearing` REAL, `bearing_accuracy` REAL, `provider` TEXT NOT NULL, FOREIGN KEY(`session_id`) REFERENCES `session`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
    // session_id comes first, so lookups by session alone, or by session plus a range or ordering
    // on t, can use this index.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_point_session_id_t` ON `point` (`session_id`, `t`)")
    // The identity row sits at a fixed id, and INSERT OR REPLACE keeps the table at one row when
    // this runs again.
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3fc9fbdd6b2bc89c1d91ed8718794500')")
  }

  /**
   * Drops only the three entity tables, so room_master_table and its hash stay in place.
   */
  public override suspend fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `track`")
    connection.execSQL("DROP TABLE IF EXISTS `session`")
    connection.execSQL("DROP TABLE IF EXISTS `point`")
  }

  public override suspend fun onCreate(connection: SQLiteConnection): Unit {
  }

  public override suspend fun onOpen(connection: SQLiteConnection) {
    // SQLite leaves foreign key checks off on each new connection by default, so this runs on
    // every open. Without it the REFERENCES clauses from createAllTables would not be enforced.
    connection.execSQL("PRAGMA foreign_keys = ON")
    database.initInvalidationTracker(connection)
  }

  public override suspend fun onPreMigrate(connection: SQLiteConnection) {
    // Removes FTS sync triggers from the file before the migration steps alter tables.
    dropFtsSyncTriggers(connection)
  }

  public override suspend fun onPostMigrate(connection: SQLiteConnection): Unit {
  }

  /**
   * Builds the expected TableInfo for each table and reads the actual one from the file with
   * TableInfo.read. It returns a failed result naming the first table that differs, with both
   * descriptions, and returns success only when all three match.
   */
  public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
    val _columnsTrack: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // Column arguments are name, declared type, NOT NULL flag, primary key position and default
    // value as SQL text. The position is 1 only for id and 0 elsewhere, and archived's default is
    // "0" to match DEFAULT 0.
    _columnsTrack.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsTrack.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
    _columnsTrack.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, 1))
    _columnsTrack.put("last_used_at", TableInfo.Column("last_used_at", "INTEGER", true, 0, null, 1))
    _columnsTrack.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, "0", 1))
    _columnsTrack.put("min_lat", TableInfo.Column("min_lat", "REAL", false, 0, null, 1))
    _columnsTrack.put("min_lon", TableInfo.Column("min_lon", "REAL", false, 0, null, 1))
    _columnsTrack.put("max_lat", TableInfo.Column("max_lat", "REAL", false, 0, null, 1))
    _columnsTrack.put("max_lon", TableInfo.Column("max_lon", "REAL", false, 0, null, 1))
    _columnsTrack.put("gpx_saved_at", TableInfo.Column("gpx_saved_at", "INTEGER", false, 0, null, 1))
    _columnsTrack.put("gpx_saved_points", TableInfo.Column("gpx_saved_points", "INTEGER", false, 0, null, 1))
    _columnsTrack.put("uploaded_at", TableInfo.Column("uploaded_at", "INTEGER", false, 0, null, 1))
    _columnsTrack.put("uploaded_points", TableInfo.Column("uploaded_points", "INTEGER", false, 0, null, 1))
    _columnsTrack.put("trakt_id", TableInfo.Column("trakt_id", "TEXT", false, 0, null, 1))
    _columnsTrack.put("trakt_area", TableInfo.Column("trakt_area", "TEXT", false, 0, null, 1))
    val _foreignKeysTrack: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesTrack: MutableSet<TableInfo.Index> = mutableSetOf()
    // Must match the unique index in createAllTables by name, uniqueness, column and ASC order, or
    // the comparison below fails.
    _indicesTrack.add(TableInfo.Index("index_track_trakt_id", true, listOf("trakt_id"), listOf("ASC")))
    val _infoTrack: TableInfo = TableInfo("track", _columnsTrack, _foreignKeysTrack, _indicesTrack)
    val _existingTrack: TableInfo = TableInfo.read(connection, "track")
    // A mismatch returns at once, so later tables are not compared. The order is track, then
    // session, then point.
    if (!_infoTrack.equals(_existingTrack)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |track(se.seltalin.spar.data.Track).
          | Expected:
          |""".trimMargin() + _infoTrack + """
          |
          | Found:
          |""".trimMargin() + _existingTrack)
    }
    val _columnsSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsSession.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsSession.put("track_id", TableInfo.Column("track_id", "INTEGER", true, 0, null, 1))
    _columnsSession.put("started_at", TableInfo.Column("started_at", "INTEGER", true, 0, null, 1))
    _columnsSession.put("ended_at", TableInfo.Column("ended_at", "INTEGER", false, 0, null, 1))
    _columnsSession.put("boot_count", TableInfo.Column("boot_count", "INTEGER", false, 0, null, 1))
    _columnsSession.put("stop_reason", TableInfo.Column("stop_reason", "TEXT", false, 0, null, 1))
    _columnsSession.put("point_count", TableInfo.Column("point_count", "INTEGER", true, 0, "0", 1))
    _columnsSession.put("start_reason", TableInfo.Column("start_reason", "TEXT", false, 0, null, 1))
    val _foreignKeysSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    // track_id refers to track.id with NO ACTION on both update and delete, mirroring the CREATE
    // TABLE clause.
    _foreignKeysSession.add(TableInfo.ForeignKey("track", "NO ACTION", "NO ACTION", listOf("track_id"), listOf("id")))
    val _indicesSession: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesSession.add(TableInfo.Index("index_session_track_id", false, listOf("track_id"), listOf("ASC")))
    val _infoSession: TableInfo = TableInfo("session", _columnsSession, _foreignKeysSession, _indicesSession)
    val _existingSession: TableInfo = TableInfo.read(connection, "session")
    if (!_infoSession.equals(_existingSession)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |session(se.seltalin.spar.data.Session).
          | Expected:
          |""".trimMargin() + _infoSession + """
          |
          | Found:
          |""".trimMargin() + _existingSession)
    }
    val _columnsPoint: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsPoint.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsPoint.put("session_id", TableInfo.Column("session_id", "INTEGER", true, 0, null, 1))
    _columnsPoint.put("t", TableInfo.Column("t", "INTEGER", true, 0, null, 1))
    _columnsPoint.put("elapsed_ns", TableInfo.Column("elapsed_ns", "INTEGER", false, 0, null, 1))
    _columnsPoint.put("boot_count", TableInfo.Column("boot_count", "INTEGER", false, 0, null, 1))
    _columnsPoint.put("received_at", TableInfo.Column("received_at", "INTEGER", true, 0, null, 1))
    _columnsPoint.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, 1))
    _columnsPoint.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, 1))
    _columnsPoint.put("accuracy", TableInfo.Column("accuracy", "REAL", true, 0, null, 1))
    _columnsPoint.put("alt", TableInfo.Column("alt", "REAL", false, 0, null, 1))
    _columnsPoint.put("alt_accuracy", TableInfo.Column("alt_accuracy", "REAL", false, 0, null, 1))
    _columnsPoint.put("speed", TableInfo.Column("speed", "REAL", false, 0, null, 1))
    _columnsPoint.put("speed_accuracy", TableInfo.Column("speed_accuracy", "REAL", false, 0, null, 1))
    _columnsPoint.put("bearing", TableInfo.Column("bearing", "REAL", false, 0, null, 1))
    _columnsPoint.put("bearing_accuracy", TableInfo.Column("bearing_accuracy", "REAL", false, 0, null, 1))
    _columnsPoint.put("provider", TableInfo.Column("provider", "TEXT", true, 0, null, 1))
    val _foreignKeysPoint: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    // session_id refers to session.id with the same NO ACTION rules as the point table's
    // REFERENCES clause.
    _foreignKeysPoint.add(TableInfo.ForeignKey("session", "NO ACTION", "NO ACTION", listOf("session_id"), listOf("id")))
    val _indicesPoint: MutableSet<TableInfo.Index> = mutableSetOf()
    // Column order matters here: session_id then t, each ASC, as in createAllTables.
    _indicesPoint.add(TableInfo.Index("index_point_session_id_t", false, listOf("session_id", "t"), listOf("ASC", "ASC")))
    val _infoPoint: TableInfo = TableInfo("point", _columnsPoint, _foreignKeysPoint, _indicesPoint)
    val _existingPoint: TableInfo = TableInfo.read(connection, "point")
    if (!_infoPoint.equals(_existingPoint)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |point(se.seltalin.spar.data.Point).
          | Expected:
          |""".trimMargin() + _infoPoint + """
          |
          | Found:
          |""".trimMargin() + _existingPoint)
    }
    // Reached only when track, session and point all matched their expected layouts.
    return RoomOpenDelegate.ValidationResult(true, null)
  }
}
