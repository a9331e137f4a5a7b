/*
 * Puts the track, session and point DAOs behind one class that enforces the data rules. Writes
 * that touch several tables run in a single write transaction, so a check such as "no session is
 * open" and the write it guards see the same state. A session goes from open to ended once, and
 * points, counts and bounding boxes grow only while it is open. Reads are either one-shot suspend
 * calls or Flows that re-emit on change. Stats and GPX export read points in pages keyed by the
 * last seen id, so a whole session is never loaded at once.
 */
package se.seltalin.spar.data

import androidx.room3.useWriterConnection
import androidx.room3.withWriteTransaction
import kotlinx.coroutines.flow.Flow
import se.seltalin.spar.export.GpxWriter
import se.seltalin.spar.export.SessionStats
import se.seltalin.spar.sync.TraktRules
import java.io.Writer
import kotlin.math.max

/**
 * Every data rule, in one place. Callers see a [RefusedException] or a null/false when a rule
 * refuses. Closing a session is a compare-and-set on ended_at, so a second stop is a no-op.
 */
class Repository(private val db: AppDatabase) {

    /**
     * The DAOs are taken from the same db that opens the transactions, so their calls inside a
     * withWriteTransaction block join that transaction.
     */
    private val tracks = db.trackDao()
    private val sessions = db.sessionDao()
    private val points = db.pointDao()

    // --- tracks --------------------------------------------------------------------------

    suspend fun createTrack(name: String, now: Long): Long =
        tracks.insert(Track(name = name, createdAt = now, lastUsedAt = now))

    suspend fun track(id: Long): Track? = tracks.get(id)

    /**
     * Store post-merge Trakter state in one transaction: create new tracks, link existing
     * ones, and archive tracks that are no longer served.
     */
    suspend fun applyTrakter(plan: TraktRules.Plan, now: Long) {
        // If any step fails, the whole plan rolls back, so creates, links and archives are never
        // half applied.
        db.withWriteTransaction {
            // New tracks get lastUsedAt 0 rather than now, so they rank as unused until
            // startSession stamps them.
            for (new in plan.create) tracks.insert(Track(
                name = new.name, createdAt = now, lastUsedAt = 0L, traktId = new.traktId, traktArea = new.area,
            ))
            for (m in plan.link) tracks.setTrakt(m.trackId, m.traktId, m.area, m.archived)
            // Archive runs last, so an id that appears in both link and archive ends up archived
            // with traktId and area cleared.
            for (id in plan.archive) tracks.setTrakt(id, null, null, true)
        }
    }

    suspend fun trackByName(name: String): Track? = tracks.byName(name)

    suspend fun allTracks(): List<Track> = tracks.all()

    suspend fun unsavedTracks(): List<Long> = tracks.unsaved()

    /** See [WorkCell] for what counts. */
    suspend fun workCells(minMinutes: Int): List<WorkCell> = tracks.workCells(minMinutes)

    /** See [TrackSummary] for what one row carries. */
    fun trackSummaries(): Flow<List<TrackSummary>> = tracks.summaries()

    /** Throws [RefusedException] when no track was renamed. */
    suspend fun renameTrack(id: Long, name: String) {
        // The DAO returns the number of affected rows, and 0 means no track has this id.
        if (tracks.rename(id, name) == 0) throw RefusedException("No track $id")
    }

    /** Hide or unhide a track; throws [RefusedException] when no track was changed. */
    suspend fun setArchived(id: Long, archived: Boolean) {
        if (tracks.setArchived(id, archived) == 0) throw RefusedException("No track $id")
    }

    /**
     * Delete a track and everything under it. Refused while a session is open on it.
     * Children go first, all under one transaction so a crash between them leaves the tree
     * whole.
     */
    suspend fun deleteTrack(id: Long): Int = db.withWriteTransaction {
        // The check runs inside the transaction, so no session can open on the track between the
        // check and the deletes.
        if (sessions.openCountForTrack(id) > 0) throw RefusedException("Track $id has an open session")
        // Points go first, then sessions, then the track. The method returns the count from
        // tracks.delete.
        points.deleteForTrack(id)
        sessions.deleteForTrack(id)
        tracks.delete(id)
    }

    // --- sessions ------------------------------------------------------------------------

    suspend fun openSession(): Session? = sessions.open()

    /** Screens watch logger state through this; one live row says whether anything is being
     * logged. */
    fun openSessionFlow(): Flow<Session?> = sessions.openFlow()

    suspend fun session(id: Long): Session? = sessions.get(id)

    /** One watched row: re-emits when the session changes, including when it is ended. */
    fun sessionFlow(id: Long): Flow<Session?> = sessions.flow(id)

    suspend fun sessionsOf(trackId: Long): List<Session> = sessions.forTrack(trackId)

    suspend fun startSession(
        trackId: Long,
        now: Long,
        bootCount: Int?,
        reason: StartReason = StartReason.USER,
    ): Long = db.withWriteTransaction {
        // Only one session may be open at a time. Because the check and the insert share a
        // transaction, two concurrent starts cannot both pass it.
        sessions.open()?.let { throw RefusedException("Session ${it.id} is still open") }
        if (tracks.get(trackId) == null) throw RefusedException("No track $trackId")
        // The result of the block is the new session id from insert.
        tracks.setLastUsed(trackId, now)
        sessions.insert(
            Session(
                trackId = trackId, startedAt = now, startReason = reason,
                bootCount = bootCount,
            ),
        )
    }

    /**
     * Stop a session. No live fix means endedAt backdates to the last accepted point; see
     * SessionRules. Returns whether this call closed it; only that call runs the checkpoint.
     */
    suspend fun endSession(id: Long, reason: StopReason, now: Long): Boolean {
        val ended = db.withWriteTransaction {
            val session = sessions.get(id) ?: throw RefusedException("No session $id")
            // This is the compare-and-set. An already ended session returns false without writing,
            // so its endedAt and reason stay as they were.
            if (session.endedAt != null) return@withWriteTransaction false
            // points.lastT is read in the same transaction, so no point can arrive between reading
            // it and ending the session.
            sessions.end(id, SessionRules.endedAt(reason, now, session.startedAt, points.lastT(id)), reason)
            true
        }
        // After commit, outside the transaction: the checkpoint cannot run inside one.
        if (ended) checkpoint()
        return ended
    }

    /** Checkpoint and truncate the WAL. */
    suspend fun checkpoint() {
        // TRUNCATE copies the WAL into the main database and truncates the WAL file.
        db.useWriterConnection { it.usePrepared("PRAGMA wal_checkpoint(TRUNCATE)") { s -> s.step() } }
    }

    // --- points --------------------------------------------------------------------------

    /** Null when the session is gone or closed: a point can only join an open survey. */
    suspend fun insertPoint(point: Point): Long? = db.withWriteTransaction {
        // A missing or ended session inserts nothing and returns null.
        val s = sessions.get(point.sessionId) ?: return@withWriteTransaction null
        if (s.endedAt != null) return@withWriteTransaction null
        // The point count and bounding box are updated in the insert's transaction, so they always
        // match the stored rows.
        points.insert(point).also {
            sessions.incrementPointCount(s.id)
            tracks.extendBbox(s.trackId, point.lat, point.lon)
        }
    }

    suspend fun pointsOf(sessionId: Long): List<Point> = points.forSession(sessionId)

    suspend fun lastPoint(sessionId: Long): Point? = points.last(sessionId)

    /** See [RecentFix] for what it carries. */
    suspend fun recentFixes(sessionId: Long, since: Long): List<RecentFix> =
        points.recentFixes(sessionId, since)

    suspend fun pointsPage(sessionId: Long, afterId: Long, limit: Int): List<Point> =
        points.page(sessionId, afterId, limit)

    fun sessionsFlow(trackId: Long): Flow<List<Session>> = sessions.forTrackFlow(trackId)

    // --- stats and export ----------------------------------------------------------------

    /** One session's numbers, folded over its accepted points in id pages of 1000. */
    suspend fun stats(s: Session, now: Long): SessionStats {
        val acc = SessionStats.Accumulator(s.startedAt)
        var after = 0L
        // For example, 2500 points are read as pages of 1000, 1000 and 500, and the short page
        // stops the loop. With exactly 2000 points, a third, empty page ends it.
        while (true) {
            val page = points.page(s.id, after, 1000)
            page.forEach(acc::add)
            if (page.size < 1000) break
            after = page.last().id
        }
        // An open session is measured up to now, but never earlier than its start: with startedAt
        // 5000 and now 4000, the end is 5000.
        return acc.finish(s.endedAt ?: max(now, s.startedAt))
    }

    /**
     * One GPX file's bytes: metadata from the track, geometry from its sessions' points.
     */
    suspend fun writeGpx(trackId: Long, out: Writer): Long {
        val track = tracks.get(trackId) ?: throw RefusedException("No track $trackId")
        // GpxWriter pulls each session's points through this lambda one page at a time. Its return
        // value is passed straight back.
        return GpxWriter.write(out, track.name, sessions.forTrack(trackId)) { sessionId, after, limit ->
            points.page(sessionId, after, limit)
        }
    }

    /**
     * Here the parameter points shadows the DAO field, so a call to the point DAO would need
     * this.points.
     */
    suspend fun setGpxSaved(trackId: Long, at: Long, points: Long) {
        tracks.setGpxSaved(trackId, at, points)
    }

    suspend fun unuploadedTracks(): List<Long> = tracks.unuploaded()

    suspend fun setUploaded(trackId: Long, at: Long, points: Long) {
        tracks.setUploaded(trackId, at, points)
    }

    suspend fun forgetUploads() {
        tracks.forgetUploads()
    }
}
