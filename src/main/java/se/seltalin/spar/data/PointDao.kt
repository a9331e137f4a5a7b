/*
 * Reads and writes `point` rows. It inserts single fixes, reads a session's fixes all at once, in
 * pages or only the latest, and trims them to RecentFix for recent-window queries.
 */
package se.seltalin.spar.data

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query

@Dao interface PointDao {
    /**
     * Returns the new row id, which can also serve as the afterId cursor for page.
     */
    @Insert suspend fun insert(point: Point): Long

    @Query("SELECT * FROM point WHERE session_id = :sessionId ORDER BY t")
    suspend fun forSession(sessionId: Long): List<Point>

    /** Keyset paging: the rows after [afterId], so each page seeks instead of
     * scanning past an OFFSET. */
    @Query("SELECT * FROM point WHERE session_id = :sessionId AND id > :afterId ORDER BY id LIMIT :limit")
    suspend fun page(sessionId: Long, afterId: Long, limit: Int): List<Point>

    /**
     * MAX over no rows yields NULL, which is why a session without points gets a null result.
     */
    @Query("SELECT MAX(t) FROM point WHERE session_id = :sessionId")
    suspend fun lastT(sessionId: Long): Long?

    /** The session's latest stored fix, or null if it has none. */
    @Query("SELECT * FROM point WHERE session_id = :sessionId ORDER BY id DESC LIMIT 1")
    suspend fun last(sessionId: Long): Point?

    @Query("SELECT COUNT(*) FROM point") suspend fun count(): Long
    /**
     * The argument is matched against session_id, so every point of the session with that id is
     * removed.
     */
    @Query("DELETE FROM point WHERE session_id = :trackId")
    suspend fun deleteForTrack(trackId: Long)

    /**
     * The alias makes the column name match RecentFix.receivedAt. The since bound is inclusive:
     * since = 1000 keeps a fix received at exactly 1000.
     */
    @Query("""
        SELECT received_at AS receivedAt, accuracy, speed FROM point
        WHERE session_id = :sessionId AND received_at >= :since
        ORDER BY received_at
    """)
    suspend fun recentFixes(sessionId: Long, since: Long): List<RecentFix>
}
