/*
 * Persists and reads `session` rows in SQLite through Room, mapping each row to a Session with
 * eight fields in a fixed column order. Writes (insert, end, incrementPointCount, deleteForTrack)
 * run inside a write transaction via performSuspending, and the one-shot reads run on a read-only
 * connection. The Flow variants hand the same query to createFlow, which watches the `session`
 * table, so every write here makes those flows query again and emit. A session counts as open
 * while its ended_at is NULL, and end() is the only method here that sets that column. The
 * StopReason and StartReason enums are stored as text through one shared Converters instance.
 */
package se.seltalin.spar.data

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every read method repeats the same row-to-Session mapping, so a column added to the table must
 * be added to the insert SQL, bind(), and each mapping block, keeping the constructor argument
 * order id, trackId, startedAt, endedAt, bootCount, stopReason, pointCount, startReason.
 */
class SessionDao_Impl(__db: RoomDatabase): SessionDao {
  private val db: RoomDatabase

  /**
   * Holds the insert SQL and the binder for a Session and is reused by every insert() call.
   */
  private val insertAdapterOfSession: EntityInsertAdapter<Session>

  /**
   * Created once with the DAO and shared by bind() and all read and update methods to turn the
   * reason enums into text and back.
   */
  private val __converters: Converters = Converters()
  init {
    this.db = __db
    this.insertAdapterOfSession = object : EntityInsertAdapter<Session>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a Session built with id 0 leaves the key for
      // the table to assign, while any other id is stored as given. With OR ABORT, a clash on a
      // unique key fails the statement instead of replacing the existing row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `session` (`id`,`track_id`,`started_at`,`ended_at`,`boot_count`,`stop_reason`,`point_count`,`start_reason`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Placeholder numbers 1 to 8 follow the column list in createQuery(), so reordering either
      // one without the other stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Session) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.trackId)
        statement.bindLong(3, entity.startedAt)
        // A session that is still running has no end time, so NULL is bound and the row counts as
        // open for open() and openFlow().
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpEndedAt)
        }
        // SQLite has only a 64-bit integer binding, so an Int such as 3 is widened to 3L; null is
        // stored as NULL.
        val _tmpBootCount: Int? = entity.bootCount
        if (_tmpBootCount == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpBootCount.toLong())
        }
        val _tmp: StopReason? = entity.stopReason
        // The converter may return null, both for a null reason and for any value it chooses not
        // to map, and either case is stored as NULL.
        val _tmp_1: String? = __converters.fromStopReason(_tmp)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp_1)
        }
        // A new session is stored with whatever count it carries; incrementPointCount() raises it
        // later in place.
        statement.bindLong(7, entity.pointCount.toLong())
        val _tmp_2: StartReason? = entity.startReason
        val _tmp_3: String? = __converters.fromStartReason(_tmp_2)
        if (_tmp_3 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_3)
        }
      }
    }
  }

  /**
   * Runs in a write transaction and returns the row id reported for the insert, which with id 0 is
   * the key the table assigned.
   */
  public override suspend fun insert(session: Session): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapterOfSession.insertAndReturnId(_connection, session)
    _result
  }

  /**
   * Returns the session with that id, or null when no row matches.
   */
  public override suspend fun `get`(id: Long): Session? = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM session WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // Columns are looked up by name rather than position so the SELECT * order does not matter;
      // a missing column throws before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
      val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
      val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
      val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "boot_count")
      val _columnIndexOfStopReason: Int = getColumnIndexOrThrow(_stmt, "stop_reason")
      val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "point_count")
      val _columnIndexOfStartReason: Int = getColumnIndexOrThrow(_stmt, "start_reason")
      // The id is the key, so at most one row can match and a single step() is enough.
      val _result: Session?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpTrackId: Long
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
        val _tmpStartedAt: Long
        _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
        val _tmpEndedAt: Long?
        if (_stmt.isNull(_columnIndexOfEndedAt)) {
          _tmpEndedAt = null
        } else {
          _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
        }
        val _tmpBootCount: Int?
        if (_stmt.isNull(_columnIndexOfBootCount)) {
          _tmpBootCount = null
        } else {
          // The stored 64-bit value is cut to Int to match Session.bootCount.
          _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
        }
        val _tmpStopReason: StopReason?
        val _tmp: String?
        if (_stmt.isNull(_columnIndexOfStopReason)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(_columnIndexOfStopReason)
        }
        // A NULL column reaches the converter as null, and the converter's result, possibly null,
        // becomes the field.
        _tmpStopReason = __converters.toStopReason(_tmp)
        val _tmpPointCount: Int
        _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
        val _tmpStartReason: StartReason?
        val _tmp_1: String?
        if (_stmt.isNull(_columnIndexOfStartReason)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getText(_columnIndexOfStartReason)
        }
        _tmpStartReason = __converters.toStartReason(_tmp_1)
        _result = Session(_tmpId,_tmpTrackId,_tmpStartedAt,_tmpEndedAt,_tmpBootCount,_tmpStopReason,_tmpPointCount,_tmpStartReason)
      } else {
        // step() returns false when no row matches, for example an id of 42 that was never
        // inserted.
        _result = null
      }
      _result
    } finally {
      // The statement is closed in finally so an exception from a column lookup or a converter
      // does not leave it open on the connection.
      _stmt.close()
    }
  }

  /**
   * Returns one session with no end time, or null when every session has ended.
   */
  public override suspend fun open(): Session? = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM session WHERE ended_at IS NULL LIMIT 1"
    // The query has no ORDER BY, so when several sessions are open the row LIMIT 1 picks is not
    // fixed by the SQL.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
      val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
      val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
      val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "boot_count")
      val _columnIndexOfStopReason: Int = getColumnIndexOrThrow(_stmt, "stop_reason")
      val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "point_count")
      val _columnIndexOfStartReason: Int = getColumnIndexOrThrow(_stmt, "start_reason")
      // Mapping matches get(): nullable columns become null and the two reason columns pass
      // through the converters.
      val _result: Session?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpTrackId: Long
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
        val _tmpStartedAt: Long
        _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
        val _tmpEndedAt: Long?
        if (_stmt.isNull(_columnIndexOfEndedAt)) {
          _tmpEndedAt = null
        } else {
          _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
        }
        val _tmpBootCount: Int?
        if (_stmt.isNull(_columnIndexOfBootCount)) {
          _tmpBootCount = null
        } else {
          _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
        }
        val _tmpStopReason: StopReason?
        val _tmp: String?
        if (_stmt.isNull(_columnIndexOfStopReason)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(_columnIndexOfStopReason)
        }
        _tmpStopReason = __converters.toStopReason(_tmp)
        val _tmpPointCount: Int
        _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
        val _tmpStartReason: StartReason?
        val _tmp_1: String?
        if (_stmt.isNull(_columnIndexOfStartReason)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getText(_columnIndexOfStartReason)
        }
        _tmpStartReason = __converters.toStartReason(_tmp_1)
        _result = Session(_tmpId,_tmpTrackId,_tmpStartedAt,_tmpEndedAt,_tmpBootCount,_tmpStopReason,_tmpPointCount,_tmpStartReason)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same query as open(), delivered as a stream that emits a fresh result after each change to the
   * `session` table.
   */
  public override fun openFlow(): Flow<Session?> {
    val _sql: String = "SELECT * FROM session WHERE ended_at IS NULL LIMIT 1"
    // The second argument means the query runs without a transaction, and "session" is the table
    // whose invalidation triggers a rerun. Ending the open session through end() therefore makes
    // this flow emit null, or another open session if one exists.
    return createFlow(db, false, arrayOf("session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "boot_count")
        val _columnIndexOfStopReason: Int = getColumnIndexOrThrow(_stmt, "stop_reason")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "point_count")
        val _columnIndexOfStartReason: Int = getColumnIndexOrThrow(_stmt, "start_reason")
        val _result: Session?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpBootCount: Int?
          if (_stmt.isNull(_columnIndexOfBootCount)) {
            _tmpBootCount = null
          } else {
            _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
          }
          val _tmpStopReason: StopReason?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfStopReason)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfStopReason)
          }
          _tmpStopReason = __converters.toStopReason(_tmp)
          val _tmpPointCount: Int
          _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          val _tmpStartReason: StartReason?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfStartReason)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfStartReason)
          }
          _tmpStartReason = __converters.toStartReason(_tmp_1)
          _result = Session(_tmpId,_tmpTrackId,_tmpStartedAt,_tmpEndedAt,_tmpBootCount,_tmpStopReason,_tmpPointCount,_tmpStartReason)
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
   * Streams the session with the given id, emitting again after any write to the `session` table,
   * even one that touched other rows.
   */
  public override fun flow(id: Long): Flow<Session?> {
    val _sql: String = "SELECT * FROM session WHERE id = ?"
    // The id is captured by the lambda and bound again on each rerun.
    return createFlow(db, false, arrayOf("session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "boot_count")
        val _columnIndexOfStopReason: Int = getColumnIndexOrThrow(_stmt, "stop_reason")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "point_count")
        val _columnIndexOfStartReason: Int = getColumnIndexOrThrow(_stmt, "start_reason")
        val _result: Session?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpBootCount: Int?
          if (_stmt.isNull(_columnIndexOfBootCount)) {
            _tmpBootCount = null
          } else {
            _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
          }
          val _tmpStopReason: StopReason?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfStopReason)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfStopReason)
          }
          _tmpStopReason = __converters.toStopReason(_tmp)
          val _tmpPointCount: Int
          _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          val _tmpStartReason: StartReason?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfStartReason)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfStartReason)
          }
          _tmpStartReason = __converters.toStartReason(_tmp_1)
          _result = Session(_tmpId,_tmpTrackId,_tmpStartedAt,_tmpEndedAt,_tmpBootCount,_tmpStopReason,_tmpPointCount,_tmpStartReason)
        } else {
          // After deleteForTrack() removes this row, the next emission is null rather than the
          // flow ending.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts sessions of a track whose ended_at is NULL, which end() is the only method here to fill
   * in.
   */
  public override suspend fun openCountForTrack(trackId: Long): Int = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM session WHERE track_id = ? AND ended_at IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      val _result: Int
      // COUNT(*) without GROUP BY always yields exactly one row, 0 when nothing matches, so this
      // branch is the one taken.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        // Kept only as a fallback for a result with no row.
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns all sessions of a track, open and ended, sorted by id; an unknown track gives an empty
   * list.
   */
  public override suspend fun forTrack(trackId: Long): List<Session> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM session WHERE track_id = ? ORDER BY id"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
      val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
      val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
      val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "boot_count")
      val _columnIndexOfStopReason: Int = getColumnIndexOrThrow(_stmt, "stop_reason")
      val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "point_count")
      val _columnIndexOfStartReason: Int = getColumnIndexOrThrow(_stmt, "start_reason")
      // Rows arrive in id order, so stored ids 5, 2 and 9 come back as 2, 5, 9.
      val _result: MutableList<Session> = mutableListOf()
      // Each step() moves to the next row and returns false after the last one, which ends the
      // loop.
      while (_stmt.step()) {
        val _item: Session
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpTrackId: Long
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
        val _tmpStartedAt: Long
        _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
        val _tmpEndedAt: Long?
        if (_stmt.isNull(_columnIndexOfEndedAt)) {
          _tmpEndedAt = null
        } else {
          _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
        }
        val _tmpBootCount: Int?
        if (_stmt.isNull(_columnIndexOfBootCount)) {
          _tmpBootCount = null
        } else {
          _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
        }
        val _tmpStopReason: StopReason?
        val _tmp: String?
        if (_stmt.isNull(_columnIndexOfStopReason)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(_columnIndexOfStopReason)
        }
        _tmpStopReason = __converters.toStopReason(_tmp)
        val _tmpPointCount: Int
        _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
        val _tmpStartReason: StartReason?
        val _tmp_1: String?
        if (_stmt.isNull(_columnIndexOfStartReason)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getText(_columnIndexOfStartReason)
        }
        _tmpStartReason = __converters.toStartReason(_tmp_1)
        _item = Session(_tmpId,_tmpTrackId,_tmpStartedAt,_tmpEndedAt,_tmpBootCount,_tmpStopReason,_tmpPointCount,_tmpStartReason)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * List form of forTrack() that emits again after each write to the `session` table.
   */
  public override fun forTrackFlow(trackId: Long): Flow<List<Session>> {
    val _sql: String = "SELECT * FROM session WHERE track_id = ? ORDER BY id"
    // The list is rebuilt from scratch on every rerun, so each emission is a complete snapshot and
    // not a change set.
    return createFlow(db, false, arrayOf("session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "ended_at")
        val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "boot_count")
        val _columnIndexOfStopReason: Int = getColumnIndexOrThrow(_stmt, "stop_reason")
        val _columnIndexOfPointCount: Int = getColumnIndexOrThrow(_stmt, "point_count")
        val _columnIndexOfStartReason: Int = getColumnIndexOrThrow(_stmt, "start_reason")
        val _result: MutableList<Session> = mutableListOf()
        while (_stmt.step()) {
          val _item: Session
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpBootCount: Int?
          if (_stmt.isNull(_columnIndexOfBootCount)) {
            _tmpBootCount = null
          } else {
            _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
          }
          val _tmpStopReason: StopReason?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfStopReason)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfStopReason)
          }
          _tmpStopReason = __converters.toStopReason(_tmp)
          val _tmpPointCount: Int
          _tmpPointCount = _stmt.getLong(_columnIndexOfPointCount).toInt()
          val _tmpStartReason: StartReason?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfStartReason)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfStartReason)
          }
          _tmpStartReason = __converters.toStartReason(_tmp_1)
          _item = Session(_tmpId,_tmpTrackId,_tmpStartedAt,_tmpEndedAt,_tmpBootCount,_tmpStopReason,_tmpPointCount,_tmpStartReason)
          _result.add(_item)
        }
        // An empty list, not null, is emitted when the track has no sessions.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks a session as ended by writing its end time and stop reason in one statement, which takes
   * it out of open(), openFlow() and openCountForTrack(). An id that matches no row changes
   * nothing and raises no error.
   */
  public override suspend fun end(
    id: Long,
    endedAt: Long,
    reason: StopReason,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE session SET ended_at = ?, stop_reason = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, endedAt)
      _argIndex = 2
      // The reason parameter is non-null, yet the converter's result is nullable, so a null result
      // is still stored as NULL.
      val _tmp: String? = __converters.fromStopReason(reason)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmp)
      }
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      // step() runs the UPDATE; it returns no rows, so its result is not read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Adds one to the stored count in SQL, reading and writing the value in the same statement, so
   * no earlier copy of the Session is needed; a count of 7 becomes 8.
   */
  public override suspend fun incrementPointCount(id: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE session SET point_count = point_count + 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // An id with no row updates nothing and the call still returns normally.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every session of the track, open or ended, in one write transaction, and the table
   * change makes all flows in this DAO rerun.
   */
  public override suspend fun deleteForTrack(trackId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM session WHERE track_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both lists are empty because the only converter in use is created inside this class, so none
   * has to be supplied from outside.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
