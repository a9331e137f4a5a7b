/*
 * Reads and writes session rows through Room. A session counts as open while stopReason is NULL.
 * end sets stopReason and endedAt together, which closes the session, and open and openFlow then
 * pick the earliest-started row that is still open.
 */
package se.seltalin.spar.data

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query
import kotlinx.coroutines.flow.Flow

// Session = en START..STOP-period. stopReason NULL = öppen.
@Dao
interface SessionDao {
    @Insert
    suspend fun insert(session: Session): Long

    // Den öppna sessionen, om någon. Tidigast startad vinner.
    @Query("SELECT * FROM session WHERE stopReason IS NULL ORDER BY startedAt ASC LIMIT 1")
    suspend fun open(): Session?

    @Query("UPDATE session SET endedAt = :endedAt, stopReason = :reason WHERE id = :id")
    suspend fun end(id: Long, endedAt: Long, reason: StopReason)

    /**
     * The count grows inside SQL rather than from a Session that was read first, so no
     * read-modify-write race occurs. TrackDao's unsaved and unuploaded compare against the sum of
     * these counts.
     */
    @Query("UPDATE session SET pointCount = pointCount + 1 WHERE id = :id")
    suspend fun incrementPointCount(id: Long)

    @Query("SELECT * FROM session WHERE id = :id")
    suspend fun get(id: Long): Session?

    @Query("SELECT * FROM session WHERE trackId = :trackId ORDER BY startedAt DESC")
    suspend fun forTrack(trackId: Long): List<Session>

    @Query("SELECT * FROM session WHERE trackId = :trackId ORDER BY startedAt DESC")
    fun forTrackFlow(trackId: Long): Flow<List<Session>>

    @Query("SELECT * FROM session WHERE id = :id")
    fun flow(id: Long): Flow<Session?>

    /**
     * Matches open(); Room emits again whenever the session table changes.
     */
    @Query("SELECT * FROM session WHERE stopReason IS NULL ORDER BY startedAt ASC LIMIT 1")
    fun openFlow(): Flow<Session?>

    // Tar bort alla sessioner för ett spår.
    @Query("DELETE FROM session WHERE trackId = :trackId")
    suspend fun deleteForTrack(trackId: Long)

    // Antal öppna sessioner på ett spår.
    @Query("SELECT COUNT(*) FROM session WHERE trackId = :trackId AND stopReason IS NULL")
    suspend fun openCountForTrack(trackId: Long): Int
}
