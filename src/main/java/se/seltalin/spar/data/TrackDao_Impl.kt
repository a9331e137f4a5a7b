/*
 * Maps the track table to the TrackDao interface and back. Each method prepares one SQL statement
 * on a connection lent by performSuspending or createFlow, binds arguments by position, steps it,
 * and closes it in a finally block. Row reads turn each column into a Track field by name, mapping
 * SQL NULL to Kotlin null and an integer to the archived flag. Several queries sum
 * session.point_count per track and compare that sum with the gpx_saved_points and uploaded_points
 * markers, which setGpxSaved and setUploaded write, to pick tracks that need export. rename and
 * forgetUploads clear those markers, and summaries re-runs whenever the track, session or point
 * tables change.
 */
package se.seltalin.spar.data

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase and a single insert adapter built in init; every method borrows a
 * connection from that database only for the length of its lambda and keeps no statement between
 * calls.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TrackDao_Impl(
  __db: RoomDatabase,
) : TrackDao {
  /**
   * The only source of connections. performSuspending and createFlow each take one from it per
   * call.
   */
  private val db: RoomDatabase

  /**
   * Built once and reused for every insert, so the INSERT text and the binding order live in one
   * place.
   */
  private val insertAdapterOfTrack: EntityInsertAdapter<Track>
  /**
   * Assigns both fields before any method can run; nothing else writes them afterwards.
   */
  init {
    this.db = __db
    // OR ABORT makes a constraint violation fail the statement and surface as an exception instead
    // of replacing an existing row.
    this.insertAdapterOfTrack = object : EntityInsertAdapter<Track>() {
      // nullif(?, 0) lets SQLite assign the id when the entity's id is 0
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `track` (`id`,`name`,`created_at`,`last_used_at`,`archived`,`min_lat`,`min_lon`,`max_lat`,`max_lon`,`gpx_saved_at`,`gpx_saved_points`,`uploaded_at`,`uploaded_points`,`trakt_id`,`trakt_area`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the 15 placeholders in the order of the column list above, so index 1 is id and 15
      // is trakt_area; changing one list without the other would put values into the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: Track) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.lastUsedAt)
        // Booleans are stored as 1 or 0, which the readers below turn back with a nonzero test.
        statement.bindLong(5, if (entity.archived) 1L else 0L)
        // Each nullable field binds SQL NULL when absent rather than a default number or empty
        // text, so the later isNull checks restore null exactly.
        val _tmpMinLat: Double? = entity.minLat
        if (_tmpMinLat == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpMinLat)
        }
        val _tmpMinLon: Double? = entity.minLon
        if (_tmpMinLon == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpMinLon)
        }
        val _tmpMaxLat: Double? = entity.maxLat
        if (_tmpMaxLat == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpMaxLat)
        }
        val _tmpMaxLon: Double? = entity.maxLon
        if (_tmpMaxLon == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpMaxLon)
        }
        val _tmpGpxSavedAt: Long? = entity.gpxSavedAt
        if (_tmpGpxSavedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpGpxSavedAt)
        }
        val _tmpGpxSavedPoints: Long? = entity.gpxSavedPoints
        if (_tmpGpxSavedPoints == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpGpxSavedPoints)
        }
        val _tmpUploadedAt: Long? = entity.uploadedAt
        if (_tmpUploadedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpUploadedAt)
        }
        val _tmpUploadedPoints: Long? = entity.uploadedPoints
        if (_tmpUploadedPoints == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpUploadedPoints)
        }
        val _tmpTraktId: String? = entity.traktId
        if (_tmpTraktId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpTraktId)
        }
        val _tmpTraktArea: String? = entity.traktArea
        if (_tmpTraktArea == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpTraktArea)
        }
      }
    }
  }

  /**
   * The flags false, true ask for a writable connection inside a transaction. The result is the
   * row id SQLite assigned, so a caller that passed id 0 learns the new id here.
   */
  public override suspend fun insert(track: Track): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfTrack.insertAndReturnId(_connection, track)
  }

  /**
   * Looks up one track by its id and returns null when no row matches.
   */
  public override suspend fun `get`(id: Long): Track? {
    val _sql: String = "SELECT * FROM track WHERE id = ?"
    // The flags true, false ask for a read-only connection with no transaction, which is enough
    // for a single SELECT.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Because the query uses SELECT *, columns are found by name and not by position; a
        // missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "last_used_at")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMinLat: Int = getColumnIndexOrThrow(_stmt, "min_lat")
        val _columnIndexOfMinLon: Int = getColumnIndexOrThrow(_stmt, "min_lon")
        val _columnIndexOfMaxLat: Int = getColumnIndexOrThrow(_stmt, "max_lat")
        val _columnIndexOfMaxLon: Int = getColumnIndexOrThrow(_stmt, "max_lon")
        val _columnIndexOfGpxSavedAt: Int = getColumnIndexOrThrow(_stmt, "gpx_saved_at")
        val _columnIndexOfGpxSavedPoints: Int = getColumnIndexOrThrow(_stmt, "gpx_saved_points")
        val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
        val _columnIndexOfUploadedPoints: Int = getColumnIndexOrThrow(_stmt, "uploaded_points")
        val _columnIndexOfTraktId: Int = getColumnIndexOrThrow(_stmt, "trakt_id")
        val _columnIndexOfTraktArea: Int = getColumnIndexOrThrow(_stmt, "trakt_area")
        val _result: Track?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpArchived: Boolean
          val _tmp: Int
          // archived is read as an integer and any nonzero value counts as true, so a stored 1
          // gives true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          // Each nullable column is checked with isNull first, because SQLite reads NULL as 0.0
          // through getDouble and would never yield null.
          val _tmpMinLat: Double?
          if (_stmt.isNull(_columnIndexOfMinLat)) {
            _tmpMinLat = null
          } else {
            _tmpMinLat = _stmt.getDouble(_columnIndexOfMinLat)
          }
          val _tmpMinLon: Double?
          if (_stmt.isNull(_columnIndexOfMinLon)) {
            _tmpMinLon = null
          } else {
            _tmpMinLon = _stmt.getDouble(_columnIndexOfMinLon)
          }
          val _tmpMaxLat: Double?
          if (_stmt.isNull(_columnIndexOfMaxLat)) {
            _tmpMaxLat = null
          } else {
            _tmpMaxLat = _stmt.getDouble(_columnIndexOfMaxLat)
          }
          val _tmpMaxLon: Double?
          if (_stmt.isNull(_columnIndexOfMaxLon)) {
            _tmpMaxLon = null
          } else {
            _tmpMaxLon = _stmt.getDouble(_columnIndexOfMaxLon)
          }
          val _tmpGpxSavedAt: Long?
          if (_stmt.isNull(_columnIndexOfGpxSavedAt)) {
            _tmpGpxSavedAt = null
          } else {
            _tmpGpxSavedAt = _stmt.getLong(_columnIndexOfGpxSavedAt)
          }
          val _tmpGpxSavedPoints: Long?
          if (_stmt.isNull(_columnIndexOfGpxSavedPoints)) {
            _tmpGpxSavedPoints = null
          } else {
            _tmpGpxSavedPoints = _stmt.getLong(_columnIndexOfGpxSavedPoints)
          }
          val _tmpUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfUploadedAt)) {
            _tmpUploadedAt = null
          } else {
            _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
          }
          val _tmpUploadedPoints: Long?
          if (_stmt.isNull(_columnIndexOfUploadedPoints)) {
            _tmpUploadedPoints = null
          } else {
            _tmpUploadedPoints = _stmt.getLong(_columnIndexOfUploadedPoints)
          }
          val _tmpTraktId: String?
          if (_stmt.isNull(_columnIndexOfTraktId)) {
            _tmpTraktId = null
          } else {
            _tmpTraktId = _stmt.getText(_columnIndexOfTraktId)
          }
          val _tmpTraktArea: String?
          if (_stmt.isNull(_columnIndexOfTraktArea)) {
            _tmpTraktArea = null
          } else {
            _tmpTraktArea = _stmt.getText(_columnIndexOfTraktArea)
          }
          // Values go to the Track constructor by position, so this order must follow the
          // constructor's parameter order.
          _result = Track(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastUsedAt,_tmpArchived,_tmpMinLat,_tmpMinLon,_tmpMaxLat,_tmpMaxLon,_tmpGpxSavedAt,_tmpGpxSavedPoints,_tmpUploadedAt,_tmpUploadedPoints,_tmpTraktId,_tmpTraktArea)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Runs even when a column lookup or read throws, so the statement is always released.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the lowest-id track whose name equals the argument. ORDER BY id LIMIT 1 keeps the
   * choice stable when names repeat: if ids 4 and 9 share a name, track 4 comes back. No match
   * gives null.
   */
  public override suspend fun byName(name: String): Track? {
    val _sql: String = "SELECT * FROM track WHERE name = ? ORDER BY id LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "last_used_at")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMinLat: Int = getColumnIndexOrThrow(_stmt, "min_lat")
        val _columnIndexOfMinLon: Int = getColumnIndexOrThrow(_stmt, "min_lon")
        val _columnIndexOfMaxLat: Int = getColumnIndexOrThrow(_stmt, "max_lat")
        val _columnIndexOfMaxLon: Int = getColumnIndexOrThrow(_stmt, "max_lon")
        val _columnIndexOfGpxSavedAt: Int = getColumnIndexOrThrow(_stmt, "gpx_saved_at")
        val _columnIndexOfGpxSavedPoints: Int = getColumnIndexOrThrow(_stmt, "gpx_saved_points")
        val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
        val _columnIndexOfUploadedPoints: Int = getColumnIndexOrThrow(_stmt, "uploaded_points")
        val _columnIndexOfTraktId: Int = getColumnIndexOrThrow(_stmt, "trakt_id")
        val _columnIndexOfTraktArea: Int = getColumnIndexOrThrow(_stmt, "trakt_area")
        val _result: Track?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpMinLat: Double?
          if (_stmt.isNull(_columnIndexOfMinLat)) {
            _tmpMinLat = null
          } else {
            _tmpMinLat = _stmt.getDouble(_columnIndexOfMinLat)
          }
          val _tmpMinLon: Double?
          if (_stmt.isNull(_columnIndexOfMinLon)) {
            _tmpMinLon = null
          } else {
            _tmpMinLon = _stmt.getDouble(_columnIndexOfMinLon)
          }
          val _tmpMaxLat: Double?
          if (_stmt.isNull(_columnIndexOfMaxLat)) {
            _tmpMaxLat = null
          } else {
            _tmpMaxLat = _stmt.getDouble(_columnIndexOfMaxLat)
          }
          val _tmpMaxLon: Double?
          if (_stmt.isNull(_columnIndexOfMaxLon)) {
            _tmpMaxLon = null
          } else {
            _tmpMaxLon = _stmt.getDouble(_columnIndexOfMaxLon)
          }
          val _tmpGpxSavedAt: Long?
          if (_stmt.isNull(_columnIndexOfGpxSavedAt)) {
            _tmpGpxSavedAt = null
          } else {
            _tmpGpxSavedAt = _stmt.getLong(_columnIndexOfGpxSavedAt)
          }
          val _tmpGpxSavedPoints: Long?
          if (_stmt.isNull(_columnIndexOfGpxSavedPoints)) {
            _tmpGpxSavedPoints = null
          } else {
            _tmpGpxSavedPoints = _stmt.getLong(_columnIndexOfGpxSavedPoints)
          }
          val _tmpUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfUploadedAt)) {
            _tmpUploadedAt = null
          } else {
            _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
          }
          val _tmpUploadedPoints: Long?
          if (_stmt.isNull(_columnIndexOfUploadedPoints)) {
            _tmpUploadedPoints = null
          } else {
            _tmpUploadedPoints = _stmt.getLong(_columnIndexOfUploadedPoints)
          }
          val _tmpTraktId: String?
          if (_stmt.isNull(_columnIndexOfTraktId)) {
            _tmpTraktId = null
          } else {
            _tmpTraktId = _stmt.getText(_columnIndexOfTraktId)
          }
          val _tmpTraktArea: String?
          if (_stmt.isNull(_columnIndexOfTraktArea)) {
            _tmpTraktArea = null
          } else {
            _tmpTraktArea = _stmt.getText(_columnIndexOfTraktArea)
          }
          _result = Track(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastUsedAt,_tmpArchived,_tmpMinLat,_tmpMinLon,_tmpMaxLat,_tmpMaxLon,_tmpGpxSavedAt,_tmpGpxSavedPoints,_tmpUploadedAt,_tmpUploadedPoints,_tmpTraktId,_tmpTraktArea)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every track, archived or not, in ascending id order; an empty table yields an empty
   * list.
   */
  public override suspend fun all(): List<Track> {
    val _sql: String = "SELECT * FROM track ORDER BY id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "last_used_at")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMinLat: Int = getColumnIndexOrThrow(_stmt, "min_lat")
        val _columnIndexOfMinLon: Int = getColumnIndexOrThrow(_stmt, "min_lon")
        val _columnIndexOfMaxLat: Int = getColumnIndexOrThrow(_stmt, "max_lat")
        val _columnIndexOfMaxLon: Int = getColumnIndexOrThrow(_stmt, "max_lon")
        val _columnIndexOfGpxSavedAt: Int = getColumnIndexOrThrow(_stmt, "gpx_saved_at")
        val _columnIndexOfGpxSavedPoints: Int = getColumnIndexOrThrow(_stmt, "gpx_saved_points")
        val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
        val _columnIndexOfUploadedPoints: Int = getColumnIndexOrThrow(_stmt, "uploaded_points")
        val _columnIndexOfTraktId: Int = getColumnIndexOrThrow(_stmt, "trakt_id")
        val _columnIndexOfTraktArea: Int = getColumnIndexOrThrow(_stmt, "trakt_area")
        val _result: MutableList<Track> = mutableListOf()
        // Each step() moves to the next row, and the loop stops when step() returns false, leaving
        // one Track per row in the list.
        while (_stmt.step()) {
          val _item: Track
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpMinLat: Double?
          if (_stmt.isNull(_columnIndexOfMinLat)) {
            _tmpMinLat = null
          } else {
            _tmpMinLat = _stmt.getDouble(_columnIndexOfMinLat)
          }
          val _tmpMinLon: Double?
          if (_stmt.isNull(_columnIndexOfMinLon)) {
            _tmpMinLon = null
          } else {
            _tmpMinLon = _stmt.getDouble(_columnIndexOfMinLon)
          }
          val _tmpMaxLat: Double?
          if (_stmt.isNull(_columnIndexOfMaxLat)) {
            _tmpMaxLat = null
          } else {
            _tmpMaxLat = _stmt.getDouble(_columnIndexOfMaxLat)
          }
          val _tmpMaxLon: Double?
          if (_stmt.isNull(_columnIndexOfMaxLon)) {
            _tmpMaxLon = null
          } else {
            _tmpMaxLon = _stmt.getDouble(_columnIndexOfMaxLon)
          }
          val _tmpGpxSavedAt: Long?
          if (_stmt.isNull(_columnIndexOfGpxSavedAt)) {
            _tmpGpxSavedAt = null
          } else {
            _tmpGpxSavedAt = _stmt.getLong(_columnIndexOfGpxSavedAt)
          }
          val _tmpGpxSavedPoints: Long?
          if (_stmt.isNull(_columnIndexOfGpxSavedPoints)) {
            _tmpGpxSavedPoints = null
          } else {
            _tmpGpxSavedPoints = _stmt.getLong(_columnIndexOfGpxSavedPoints)
          }
          val _tmpUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfUploadedAt)) {
            _tmpUploadedAt = null
          } else {
            _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
          }
          val _tmpUploadedPoints: Long?
          if (_stmt.isNull(_columnIndexOfUploadedPoints)) {
            _tmpUploadedPoints = null
          } else {
            _tmpUploadedPoints = _stmt.getLong(_columnIndexOfUploadedPoints)
          }
          val _tmpTraktId: String?
          if (_stmt.isNull(_columnIndexOfTraktId)) {
            _tmpTraktId = null
          } else {
            _tmpTraktId = _stmt.getText(_columnIndexOfTraktId)
          }
          val _tmpTraktArea: String?
          if (_stmt.isNull(_columnIndexOfTraktArea)) {
            _tmpTraktArea = null
          } else {
            _tmpTraktArea = _stmt.getText(_columnIndexOfTraktArea)
          }
          _item = Track(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastUsedAt,_tmpArchived,_tmpMinLat,_tmpMinLon,_tmpMaxLat,_tmpMaxLon,_tmpGpxSavedAt,_tmpGpxSavedPoints,_tmpUploadedAt,_tmpUploadedPoints,_tmpTraktId,_tmpTraktArea)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists ids of tracks that have points but whose saved GPX point count is missing or differs
   * from the current total. Example: sessions with 120 and 30 points sum to 150; gpx_saved_points
   * of NULL or 120 lists the track, 150 leaves it out. A track with no sessions gets 0 from
   * COALESCE and is never listed.
   */
  public override suspend fun unsaved(): List<Long> {
    val _sql: String = """
        |
        |        SELECT tr.id FROM track tr
        |        WHERE (SELECT COALESCE(SUM(s.point_count), 0) FROM session s WHERE s.track_id = tr.id) > 0
        |          AND (tr.gpx_saved_points IS NULL OR tr.gpx_saved_points !=
        |               (SELECT COALESCE(SUM(s.point_count), 0) FROM session s WHERE s.track_id = tr.id))
        |        ORDER BY tr.id
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // The query selects only tr.id, so column 0 is read by position.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Groups accurate, slow points of non-archived tracks into lat/lon grid cells
  // and counts the distinct minutes spent in each cell.
  public override suspend fun workCells(minMinutes: Int): List<WorkCell> {
    // Dividing by 0.002 and 0.004 and casting to INTEGER truncates toward zero, so lat 59.3293
    // gives cell 29664 and lon 18.0686 gives 4517. When p.t holds integer milliseconds, p.t /
    // 60000 is whole minutes: times 125000 and 170000 both give 2 and count once.
    val _sql: String = """
        |
        |        SELECT s.track_id AS track_id,
        |               CAST(p.lat / 0.002 AS INTEGER) AS cell_lat,
        |               CAST(p.lon / 0.004 AS INTEGER) AS cell_lon,
        |               COUNT(DISTINCT p.t / 60000) AS minutes
        |        FROM point p JOIN session s ON s.id = p.session_id JOIN track t ON t.id = s.track_id
        |        WHERE t.archived = 0 AND p.accuracy <= 50 AND (p.speed IS NULL OR p.speed < 2)
        |        GROUP BY s.track_id, cell_lat, cell_lon
        |        HAVING minutes >= ?
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // minMinutes fills the HAVING placeholder. With 10, a cell seen in 12 separate minutes is
        // kept and one seen in 9 is dropped.
        _stmt.bindLong(_argIndex, minMinutes.toLong())
        val _result: MutableList<WorkCell> = mutableListOf()
        // Rows come one per pair of track and cell, so a cell visited by two tracks appears twice.
        // Columns are read by position in the SELECT order track_id, cell_lat, cell_lon, minutes.
        while (_stmt.step()) {
          val _item: WorkCell
          val _tmpTrack_id: Long
          _tmpTrack_id = _stmt.getLong(0)
          val _tmpCell_lat: Long
          _tmpCell_lat = _stmt.getLong(1)
          val _tmpCell_lon: Long
          _tmpCell_lon = _stmt.getLong(2)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(3).toInt()
          // WorkCell receives the track id, the two cell indices and the minute count in that
          // positional order.
          _item = WorkCell(_tmpTrack_id,_tmpCell_lat,_tmpCell_lon,_tmpMinutes)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow instead of suspending. The query runs when the Flow is collected and again
   * after every change to session, point or track. Each run emits all tracks with their
   * aggregates, most recent last_used_at first and higher id first on ties.
   */
  public override fun summaries(): Flow<List<TrackSummary>> {
    // total_ms adds, per session, its end minus started_at. The end is ended_at, else the latest
    // point time, else started_at itself. Example: a session started at 1000 with no ended_at and
    // a last point at 61000 adds 60000; a session with neither adds 0.
    val _sql: String = """
        |
        |        SELECT tr.*,
        |          (SELECT COUNT(*) FROM session s WHERE s.track_id = tr.id) AS session_count,
        |          (SELECT COALESCE(SUM(s.point_count), 0) FROM session s WHERE s.track_id = tr.id) AS point_count,
        |          (SELECT COALESCE(SUM(COALESCE(s.ended_at,
        |                                        (SELECT MAX(p.t) FROM point p WHERE p.session_id = s.id),
        |                                        s.started_at) - s.started_at), 0)
        |             FROM session s WHERE s.track_id = tr.id) AS total_ms
        |        FROM track tr
        |        ORDER BY tr.last_used_at DESC, tr.id DESC
        |        
        """.trimMargin()
    // The table array decides when the query re-runs. point has to be listed because total_ms
    // reads point.t for sessions without ended_at, and any edit that reads another table needs
    // that table added here. false means no transaction wraps each run.
    return createFlow(db, false, arrayOf("session", "point", "track"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Track columns come from tr.* and are matched by name, next to the three aggregate
        // aliases found further down.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "last_used_at")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMinLat: Int = getColumnIndexOrThrow(_stmt, "min_lat")
        val _columnIndexOfMinLon: Int = getColumnIndexOrThrow(_stmt, "min_lon")
        val _columnIndexOfMaxLat: Int = getColumnIndexOrThrow(_stmt, "max_lat")
        val _columnIndexOfMaxLon: Int = getColumnIndexOrThrow(_stmt, "max_lon")
        val _columnIndexOfGpxSavedAt: Int = getColumnIndexOrThrow(_stmt, "gpx_saved_at")
        val _columnIndexOfGpxSavedPoints: Int = getColumnIndexOrThrow(_stmt, "gpx_saved_points")
        val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
        val _columnIndexOfUploadedPoints: Int = getColumnIndexOrThrow(_stmt, "uploaded_points")
        val _columnIndexOfTraktId: Int = getColumnIndexOrThrow(_stmt, "trakt_id")
        val _columnIndexOfTraktArea: Int = getColumnIndexOrThrow(_stmt, "trakt_area")
        val _columnIndexOfSessionCount: Int = getColumnIndexOrThrow(_stmt, "session_count")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "point_count")
        val _columnIndexOfTotalMs: Int = getColumnIndexOrThrow(_stmt, "total_ms")
        val _result: MutableList<TrackSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackSummary
          val _tmpTrack: Track
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpMinLat: Double?
          if (_stmt.isNull(_columnIndexOfMinLat)) {
            _tmpMinLat = null
          } else {
            _tmpMinLat = _stmt.getDouble(_columnIndexOfMinLat)
          }
          val _tmpMinLon: Double?
          if (_stmt.isNull(_columnIndexOfMinLon)) {
            _tmpMinLon = null
          } else {
            _tmpMinLon = _stmt.getDouble(_columnIndexOfMinLon)
          }
          val _tmpMaxLat: Double?
          if (_stmt.isNull(_columnIndexOfMaxLat)) {
            _tmpMaxLat = null
          } else {
            _tmpMaxLat = _stmt.getDouble(_columnIndexOfMaxLat)
          }
          val _tmpMaxLon: Double?
          if (_stmt.isNull(_columnIndexOfMaxLon)) {
            _tmpMaxLon = null
          } else {
            _tmpMaxLon = _stmt.getDouble(_columnIndexOfMaxLon)
          }
          val _tmpGpxSavedAt: Long?
          if (_stmt.isNull(_columnIndexOfGpxSavedAt)) {
            _tmpGpxSavedAt = null
          } else {
            _tmpGpxSavedAt = _stmt.getLong(_columnIndexOfGpxSavedAt)
          }
          val _tmpGpxSavedPoints: Long?
          if (_stmt.isNull(_columnIndexOfGpxSavedPoints)) {
            _tmpGpxSavedPoints = null
          } else {
            _tmpGpxSavedPoints = _stmt.getLong(_columnIndexOfGpxSavedPoints)
          }
          val _tmpUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfUploadedAt)) {
            _tmpUploadedAt = null
          } else {
            _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
          }
          val _tmpUploadedPoints: Long?
          if (_stmt.isNull(_columnIndexOfUploadedPoints)) {
            _tmpUploadedPoints = null
          } else {
            _tmpUploadedPoints = _stmt.getLong(_columnIndexOfUploadedPoints)
          }
          val _tmpTraktId: String?
          if (_stmt.isNull(_columnIndexOfTraktId)) {
            _tmpTraktId = null
          } else {
            _tmpTraktId = _stmt.getText(_columnIndexOfTraktId)
          }
          val _tmpTraktArea: String?
          if (_stmt.isNull(_columnIndexOfTraktArea)) {
            _tmpTraktArea = null
          } else {
            _tmpTraktArea = _stmt.getText(_columnIndexOfTraktArea)
          }
          // Built from the same columns and in the same way as in get, then wrapped together with
          // the aggregates.
          _tmpTrack = Track(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastUsedAt,_tmpArchived,_tmpMinLat,_tmpMinLon,_tmpMaxLat,_tmpMaxLon,_tmpGpxSavedAt,_tmpGpxSavedPoints,_tmpUploadedAt,_tmpUploadedPoints,_tmpTraktId,_tmpTraktArea)
          val _tmpSession_count: Int
          // session_count is narrowed to Int, while point_count and total_ms stay Long.
          _tmpSession_count = _stmt.getLong(_columnIndexOfSessionCount).toInt()
          val _tmpPoint_count: Long
          _tmpPoint_count = _stmt.getLong(_columnIndexOfPointCount)
          val _tmpTotal_ms: Long
          _tmpTotal_ms = _stmt.getLong(_columnIndexOfTotalMs)
          // TrackSummary takes the track, session count, point count and total milliseconds in
          // that order.
          _item = TrackSummary(_tmpTrack,_tmpSession_count,_tmpPoint_count,_tmpTotal_ms)
          _result.add(_item)
        }
        // The list is the lambda's last expression and is what the Flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * Same selection as unsaved, but compared against uploaded_points. A track is listed when it has
   * points and its upload count is NULL or differs from the current sum. setUploaded with the
   * matching sum removes it, and rename or forgetUploads brings it back.
   */
  public override suspend fun unuploaded(): List<Long> {
    val _sql: String = """
        |
        |        SELECT tr.id FROM track tr
        |        WHERE (SELECT COALESCE(SUM(s.point_count), 0) FROM session s WHERE s.track_id = tr.id) > 0
        |          AND (tr.uploaded_points IS NULL OR tr.uploaded_points !=
        |               (SELECT COALESCE(SUM(s.point_count), 0) FROM session s WHERE s.track_id = tr.id))
        |        ORDER BY tr.id
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        // A database with no qualifying tracks gives an empty list.
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes last_used_at, which sets the order of summaries. An unknown id changes nothing, raises
   * no error and goes unreported, since no row count is returned.
   */
  public override suspend fun setLastUsed(id: Long, at: Long): Unit {
    val _sql: String = "UPDATE track SET last_used_at = ? WHERE id = ?"
    // Writes use a writable connection inside a transaction, flags false and true.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are positional: at fills the SET value and id fills the WHERE, following
        // their order in the SQL.
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Renames the track and, in the same statement, clears both the saved and the uploaded markers,
   * so a track with points shows up again in unsaved and unuploaded. Returns 1 for an existing id
   * and 0 otherwise.
   */
  public override suspend fun rename(id: Long, name: String): Int {
    val _sql: String = """
        |
        |        UPDATE track SET name = ?, gpx_saved_at = NULL, gpx_saved_points = NULL,
        |          uploaded_at = NULL, uploaded_points = NULL WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        // Reads the change count on the same connection right after step(), so it describes this
        // UPDATE. Calling it before step() or after another write would report a different
        // statement.
        getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records when a GPX was saved and with how many points. Passing the current session point sum
   * keeps the track out of unsaved until that sum changes. Example: sum 150 and points 150 leave
   * it out; a later session adding 20 points makes the sum 170 and lists it again.
   */
  public override suspend fun setGpxSaved(
    id: Long,
    at: Long,
    points: Long,
  ): Unit {
    val _sql: String = "UPDATE track SET gpx_saved_at = ?, gpx_saved_points = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, points)
        _argIndex = 3
        // id is bound last because the WHERE placeholder follows the two SET placeholders.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Upload counterpart of setGpxSaved; it feeds unuploaded the same way. It returns nothing, so an
   * unknown id goes unnoticed.
   */
  public override suspend fun setUploaded(
    id: Long,
    at: Long,
    points: Long,
  ): Unit {
    val _sql: String = "UPDATE track SET uploaded_at = ?, uploaded_points = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, points)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no WHERE clause, so it clears the upload markers on every track at once. Afterwards
   * unuploaded lists every track with a nonzero point sum.
   */
  public override suspend fun forgetUploads(): Unit {
    val _sql: String = "UPDATE track SET uploaded_at = NULL, uploaded_points = NULL"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the flag as 1 or 0, matching how reads treat any nonzero value as archived. Archived
   * tracks drop out of workCells, which filters on archived = 0. Returns 1 when the id exists and
   * 0 otherwise.
   */
  public override suspend fun setArchived(id: Long, archived: Boolean): Int {
    val _sql: String = "UPDATE track SET archived = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Long = if (archived) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // step() must run before the count is read, or the count would not cover this update.
        _stmt.step()
        getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets traktId, area and archived in one UPDATE, so all three change together for the row. Null
   * arguments bind SQL NULL and clear the stored value. Returns the number of rows changed.
   */
  public override suspend fun setTrakt(
    id: Long,
    traktId: String?,
    area: String?,
    archived: Boolean,
  ): Int {
    val _sql: String = "UPDATE track SET trakt_id = ?, trakt_area = ?, archived = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (traktId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, traktId)
        }
        _argIndex = 2
        if (area == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, area)
        }
        _argIndex = 3
        val _tmp: Long = if (archived) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Grows the stored bounding box to take in one coordinate. COALESCE fills a NULL bound with the
   * new value, and SQLite's multi-argument MIN and MAX pick the smaller or larger one. Example:
   * with all bounds NULL, lat 59.30 sets both min_lat and max_lat to 59.30; a later 59.25 lowers
   * only min_lat.
   */
  public override suspend fun extendBbox(
    id: Long,
    lat: Double,
    lon: Double,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE track SET
        |          min_lat = MIN(COALESCE(min_lat, ?), ?),
        |          max_lat = MAX(COALESCE(max_lat, ?), ?),
        |          min_lon = MIN(COALESCE(min_lon, ?), ?),
        |          max_lon = MAX(COALESCE(max_lon, ?), ?)
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions 1 to 4 take lat and 5 to 8 take lon, because the SET clauses list min_lat,
        // max_lat, min_lon and max_lon with two placeholders each; id fills position 9.
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, lat)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, lat)
        _argIndex = 3
        _stmt.bindDouble(_argIndex, lat)
        _argIndex = 4
        _stmt.bindDouble(_argIndex, lat)
        _argIndex = 5
        _stmt.bindDouble(_argIndex, lon)
        _argIndex = 6
        _stmt.bindDouble(_argIndex, lon)
        _argIndex = 7
        _stmt.bindDouble(_argIndex, lon)
        _argIndex = 8
        _stmt.bindDouble(_argIndex, lon)
        _argIndex = 9
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the track row with this id and returns how many rows went: 1 for an existing id, 0
   * otherwise.
   */
  public override suspend fun delete(id: Long): Int {
    val _sql: String = "DELETE FROM track WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that this DAO needs no column or return-type converters; every bind and read above
   * uses only long, double and text values.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
