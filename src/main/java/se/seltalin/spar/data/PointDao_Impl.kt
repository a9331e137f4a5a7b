/*
 * Stores and reads rows of the point table through Room, implementing PointDao; each row is a
 * position with latitude, longitude, accuracy and optional altitude, speed and bearing readings.
 * Writes go through one reusable insert adapter that binds every Point field to a positional
 * placeholder. Each read prepares SQL on a connection supplied by performSuspending, binds
 * arguments, steps through the rows and rebuilds Point or RecentFix values, closing the statement
 * in a finally block. The second and third arguments to performSuspending mark the work as
 * read-only or as running inside a transaction. Every query orders by id, so "last", "recent" and
 * paging all depend on id order.
 */
package se.seltalin.spar.data

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Holds only the database passed in at construction and keeps no other mutable state, so its
 * methods can be called independently and in any order.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PointDao_Impl(
  private val __db: RoomDatabase,
) : PointDao {
  /**
   * Built once per DAO and reused for every insert; createQuery supplies the statement and bind
   * fills its sixteen placeholders in the same column order.
   */
  private val insertAdapterOfPoint: EntityInsertAdapter<Point> = object : EntityInsertAdapter<Point>() {
    // nullif(?, 0) turns a bound id of 0 into NULL, so a Point whose id is 0 is inserted without
    // an explicit key and any other id is written as given. OR ABORT makes a constraint violation
    // fail this statement and the insert call.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `point` (`id`,`session_id`,`t`,`elapsed_ns`,`boot_count`,`received_at`,`lat`,`lon`,`accuracy`,`alt`,`alt_accuracy`,`speed`,`speed_accuracy`,`bearing`,`bearing_accuracy`,`provider`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder numbers must match the column list in createQuery one for one; moving a column
    // there without moving its index here would write values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: Point) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.sessionId)
      statement.bindLong(3, entity.t)
      // Each nullable field is copied into a local first so the smart cast to non-null holds
      // between the check and the bind; null is written as SQL NULL, not as 0.
      val _tmpElapsedNs: Long? = entity.elapsedNs
      if (_tmpElapsedNs == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpElapsedNs)
      }
      val _tmpBootCount: Int? = entity.bootCount
      if (_tmpBootCount == null) {
        statement.bindNull(5)
      } else {
        // SQLite integers are 64-bit, so the Int boot count is widened to Long here and narrowed
        // back with toInt when read.
        statement.bindLong(5, _tmpBootCount.toLong())
      }
      statement.bindLong(6, entity.receivedAt)
      statement.bindDouble(7, entity.lat)
      statement.bindDouble(8, entity.lon)
      // Float fields are widened to Double for binding; narrowing back with toFloat on read
      // returns the same value, e.g. 3.5f is stored as 3.5 and read as 3.5f.
      statement.bindDouble(9, entity.accuracy.toDouble())
      val _tmpAlt: Double? = entity.alt
      if (_tmpAlt == null) {
        statement.bindNull(10)
      } else {
        statement.bindDouble(10, _tmpAlt)
      }
      val _tmpAltAccuracy: Float? = entity.altAccuracy
      if (_tmpAltAccuracy == null) {
        statement.bindNull(11)
      } else {
        statement.bindDouble(11, _tmpAltAccuracy.toDouble())
      }
      val _tmpSpeed: Float? = entity.speed
      if (_tmpSpeed == null) {
        statement.bindNull(12)
      } else {
        statement.bindDouble(12, _tmpSpeed.toDouble())
      }
      val _tmpSpeedAccuracy: Float? = entity.speedAccuracy
      if (_tmpSpeedAccuracy == null) {
        statement.bindNull(13)
      } else {
        statement.bindDouble(13, _tmpSpeedAccuracy.toDouble())
      }
      val _tmpBearing: Float? = entity.bearing
      if (_tmpBearing == null) {
        statement.bindNull(14)
      } else {
        statement.bindDouble(14, _tmpBearing.toDouble())
      }
      val _tmpBearingAccuracy: Float? = entity.bearingAccuracy
      if (_tmpBearingAccuracy == null) {
        statement.bindNull(15)
      } else {
        statement.bindDouble(15, _tmpBearingAccuracy.toDouble())
      }
      // provider has no null branch because its field is non-null, and the reads below fetch it
      // without a null check to match.
      statement.bindText(16, entity.provider)
    }
  }

  /**
   * Runs as a write inside a transaction and returns the id the insert reports for the new row.
   */
  public override suspend fun insert(point: Point): Long = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfPoint.insertAndReturnId(_connection, point)
  }

  /**
   * Returns fixes of one session whose received_at is at or after since, highest id first. The
   * bound is inclusive: with since = 1000, a row received at 1000 is kept and one received at 999
   * is dropped. Only three columns are read, so no full Point is built.
   */
  public override suspend fun recentFixes(sessionId: Long, since: Long): List<RecentFix> {
    val _sql: String = "SELECT received_at, accuracy, speed FROM point WHERE session_id = ? AND received_at >= ? ORDER BY id DESC"
    // Read-only and outside a transaction, unlike insert and deleteForTrack.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _result: MutableList<RecentFix> = mutableListOf()
        // Each step moves to the next row and returns false after the last, so a session with no
        // matching rows yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: RecentFix
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(0)
          val _tmpAccuracy: Float
          // Columns are read by position 0 to 2 in SELECT order, not by name, so reordering the
          // selected columns means reordering these indices.
          _tmpAccuracy = _stmt.getDouble(1).toFloat()
          val _tmpSpeed: Float?
          if (_stmt.isNull(2)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(2).toFloat()
          }
          // RecentFix takes received_at, accuracy and speed positionally in that order.
          _item = RecentFix(_tmpReceivedAt, _tmpAccuracy, _tmpSpeed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives t from the session's row with the highest id, or null when the session has no points.
   */
  public override suspend fun lastT(sessionId: Long): Long? {
    val _sql: String = "SELECT t FROM point WHERE session_id = ? ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        // close runs in finally so the prepared statement is released even when binding or reading
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Reads the same row as lastT but rebuilds it as a full Point; null when the session has no
   * rows.
   */
  public override suspend fun last(sessionId: Long): Point? {
    val _sql: String = "SELECT * FROM point WHERE session_id = ? ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        // Indices are looked up by column name before stepping, so SELECT * works whatever order
        // the table's columns have; a missing column throws here instead of producing mismatched
        // fields.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfT: Int = getColumnIndexOrThrow(_stmt, "t")
        val _columnIndexOfElapsedNs: Int = getColumnIndexOrThrow(_stmt, "elapsed_ns")
        val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "boot_count")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfAlt: Int = getColumnIndexOrThrow(_stmt, "alt")
        val _columnIndexOfAltAccuracy: Int = getColumnIndexOrThrow(_stmt, "alt_accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfSpeedAccuracy: Int = getColumnIndexOrThrow(_stmt, "speed_accuracy")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfBearingAccuracy: Int = getColumnIndexOrThrow(_stmt, "bearing_accuracy")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _result: Point?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpT: Long
          _tmpT = _stmt.getLong(_columnIndexOfT)
          val _tmpElapsedNs: Long?
          if (_stmt.isNull(_columnIndexOfElapsedNs)) {
            _tmpElapsedNs = null
          } else {
            _tmpElapsedNs = _stmt.getLong(_columnIndexOfElapsedNs)
          }
          val _tmpBootCount: Int?
          if (_stmt.isNull(_columnIndexOfBootCount)) {
            _tmpBootCount = null
          } else {
            // toInt keeps only the low 32 bits of the stored value, so the round trip is exact for
            // any Int that insert wrote.
            _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
          }
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracy: Float
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpAlt: Double?
          if (_stmt.isNull(_columnIndexOfAlt)) {
            _tmpAlt = null
          } else {
            _tmpAlt = _stmt.getDouble(_columnIndexOfAlt)
          }
          val _tmpAltAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfAltAccuracy)) {
            _tmpAltAccuracy = null
          } else {
            _tmpAltAccuracy = _stmt.getDouble(_columnIndexOfAltAccuracy).toFloat()
          }
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpSpeedAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfSpeedAccuracy)) {
            _tmpSpeedAccuracy = null
          } else {
            _tmpSpeedAccuracy = _stmt.getDouble(_columnIndexOfSpeedAccuracy).toFloat()
          }
          val _tmpBearing: Float?
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _tmpBearing = null
          } else {
            _tmpBearing = _stmt.getDouble(_columnIndexOfBearing).toFloat()
          }
          val _tmpBearingAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfBearingAccuracy)) {
            _tmpBearingAccuracy = null
          } else {
            _tmpBearingAccuracy = _stmt.getDouble(_columnIndexOfBearingAccuracy).toFloat()
          }
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          // Arguments are positional and must follow Point's parameter order, the same order the
          // insert binds them.
          _result = Point(_tmpId,_tmpSessionId,_tmpT,_tmpElapsedNs,_tmpBootCount,_tmpReceivedAt,_tmpLat,_tmpLon,_tmpAccuracy,_tmpAlt,_tmpAltAccuracy,_tmpSpeed,_tmpSpeedAccuracy,_tmpBearing,_tmpBearingAccuracy,_tmpProvider)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging: returns up to limit rows of one session with id strictly greater than afterId,
   * in ascending id order. A caller passes the last id of one page to get the next: afterId = 0
   * and limit = 500 give the first 500 rows, then passing the 500th row's id continues right after
   * it. Rows inserted meanwhile with higher ids show up on later pages.
   */
  public override suspend fun page(
    sessionId: Long,
    afterId: Long,
    limit: Int,
  ): List<Point> {
    val _sql: String = "SELECT * FROM point WHERE session_id = ? AND id > ? ORDER BY id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterId)
        _argIndex = 3
        // limit is bound as a number; a limit of 0 returns an empty list, and SQLite treats a
        // negative LIMIT as no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfT: Int = getColumnIndexOrThrow(_stmt, "t")
        val _columnIndexOfElapsedNs: Int = getColumnIndexOrThrow(_stmt, "elapsed_ns")
        val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "boot_count")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfAlt: Int = getColumnIndexOrThrow(_stmt, "alt")
        val _columnIndexOfAltAccuracy: Int = getColumnIndexOrThrow(_stmt, "alt_accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfSpeedAccuracy: Int = getColumnIndexOrThrow(_stmt, "speed_accuracy")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfBearingAccuracy: Int = getColumnIndexOrThrow(_stmt, "bearing_accuracy")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        // A page shorter than limit, or empty, means no rows with higher ids existed for the
        // session when the query ran.
        val _result: MutableList<Point> = mutableListOf()
        while (_stmt.step()) {
          val _item: Point
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpT: Long
          _tmpT = _stmt.getLong(_columnIndexOfT)
          val _tmpElapsedNs: Long?
          if (_stmt.isNull(_columnIndexOfElapsedNs)) {
            _tmpElapsedNs = null
          } else {
            _tmpElapsedNs = _stmt.getLong(_columnIndexOfElapsedNs)
          }
          val _tmpBootCount: Int?
          if (_stmt.isNull(_columnIndexOfBootCount)) {
            _tmpBootCount = null
          } else {
            _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
          }
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracy: Float
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpAlt: Double?
          if (_stmt.isNull(_columnIndexOfAlt)) {
            _tmpAlt = null
          } else {
            _tmpAlt = _stmt.getDouble(_columnIndexOfAlt)
          }
          val _tmpAltAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfAltAccuracy)) {
            _tmpAltAccuracy = null
          } else {
            _tmpAltAccuracy = _stmt.getDouble(_columnIndexOfAltAccuracy).toFloat()
          }
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpSpeedAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfSpeedAccuracy)) {
            _tmpSpeedAccuracy = null
          } else {
            _tmpSpeedAccuracy = _stmt.getDouble(_columnIndexOfSpeedAccuracy).toFloat()
          }
          val _tmpBearing: Float?
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _tmpBearing = null
          } else {
            _tmpBearing = _stmt.getDouble(_columnIndexOfBearing).toFloat()
          }
          val _tmpBearingAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfBearingAccuracy)) {
            _tmpBearingAccuracy = null
          } else {
            _tmpBearingAccuracy = _stmt.getDouble(_columnIndexOfBearingAccuracy).toFloat()
          }
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          _item = Point(_tmpId,_tmpSessionId,_tmpT,_tmpElapsedNs,_tmpBootCount,_tmpReceivedAt,_tmpLat,_tmpLon,_tmpAccuracy,_tmpAlt,_tmpAltAccuracy,_tmpSpeed,_tmpSpeedAccuracy,_tmpBearing,_tmpBearingAccuracy,_tmpProvider)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows of every session in the table, not of one session.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM point"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) always yields exactly one row, even on an empty table where it reads 0, so the
        // else branch does not decide the result.
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every point of the session into one list in ascending id order; page reads the same rows
   * in bounded chunks instead.
   */
  public override suspend fun forSession(sessionId: Long): List<Point> {
    val _sql: String = "SELECT * FROM point WHERE session_id = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfT: Int = getColumnIndexOrThrow(_stmt, "t")
        val _columnIndexOfElapsedNs: Int = getColumnIndexOrThrow(_stmt, "elapsed_ns")
        val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "boot_count")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "received_at")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfAlt: Int = getColumnIndexOrThrow(_stmt, "alt")
        val _columnIndexOfAltAccuracy: Int = getColumnIndexOrThrow(_stmt, "alt_accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfSpeedAccuracy: Int = getColumnIndexOrThrow(_stmt, "speed_accuracy")
        val _columnIndexOfBearing: Int = getColumnIndexOrThrow(_stmt, "bearing")
        val _columnIndexOfBearingAccuracy: Int = getColumnIndexOrThrow(_stmt, "bearing_accuracy")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _result: MutableList<Point> = mutableListOf()
        while (_stmt.step()) {
          val _item: Point
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpT: Long
          _tmpT = _stmt.getLong(_columnIndexOfT)
          val _tmpElapsedNs: Long?
          if (_stmt.isNull(_columnIndexOfElapsedNs)) {
            _tmpElapsedNs = null
          } else {
            _tmpElapsedNs = _stmt.getLong(_columnIndexOfElapsedNs)
          }
          val _tmpBootCount: Int?
          if (_stmt.isNull(_columnIndexOfBootCount)) {
            _tmpBootCount = null
          } else {
            _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
          }
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracy: Float
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpAlt: Double?
          if (_stmt.isNull(_columnIndexOfAlt)) {
            _tmpAlt = null
          } else {
            _tmpAlt = _stmt.getDouble(_columnIndexOfAlt)
          }
          val _tmpAltAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfAltAccuracy)) {
            _tmpAltAccuracy = null
          } else {
            _tmpAltAccuracy = _stmt.getDouble(_columnIndexOfAltAccuracy).toFloat()
          }
          val _tmpSpeed: Float?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          }
          val _tmpSpeedAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfSpeedAccuracy)) {
            _tmpSpeedAccuracy = null
          } else {
            _tmpSpeedAccuracy = _stmt.getDouble(_columnIndexOfSpeedAccuracy).toFloat()
          }
          val _tmpBearing: Float?
          if (_stmt.isNull(_columnIndexOfBearing)) {
            _tmpBearing = null
          } else {
            _tmpBearing = _stmt.getDouble(_columnIndexOfBearing).toFloat()
          }
          val _tmpBearingAccuracy: Float?
          if (_stmt.isNull(_columnIndexOfBearingAccuracy)) {
            _tmpBearingAccuracy = null
          } else {
            _tmpBearingAccuracy = _stmt.getDouble(_columnIndexOfBearingAccuracy).toFloat()
          }
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          _item = Point(_tmpId,_tmpSessionId,_tmpT,_tmpElapsedNs,_tmpBootCount,_tmpReceivedAt,_tmpLat,_tmpLon,_tmpAccuracy,_tmpAlt,_tmpAltAccuracy,_tmpSpeed,_tmpSpeedAccuracy,_tmpBearing,_tmpBearingAccuracy,_tmpProvider)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the points of every session whose track_id matches, finding those sessions in the
   * session table through the subquery. A track with no sessions deletes nothing and raises no
   * error.
   */
  public override suspend fun deleteForTrack(trackId: Long) {
    val _sql: String = "DELETE FROM point WHERE session_id IN (SELECT id FROM session WHERE track_id = ?)"
    // Runs as a write inside a transaction, so the subquery and the delete see one consistent set
    // of sessions.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        // A single step runs the DELETE; it produces no rows, so the step result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every column maps directly to Long, Int, Double, Float or String,
   * so no type converters are involved in reading or writing points.
   */
  public companion object {
    public val requiredColumnConverters: List<KClass<*>>
      get() = emptyList()

    public val requiredDaoReturnTypeConverters: List<KClass<*>>
      get() = emptyList()
  }
}
