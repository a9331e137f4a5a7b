/*
 * Room DAO over the track table, reaching into session and point_cache for derived figures. Saved
 * and uploaded states work as point-count watermarks. setGpxSaved and setUploaded store a count,
 * while unsaved and unuploaded flag a track whose stored count is missing or below the sum of its
 * sessions' pointCount.
 */
package se.seltalin.spar.data

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query
import kotlinx.coroutines.flow.Flow

// Yta mot spår-tabellen.
@Dao
interface TrackDao {
    @Insert
    suspend fun insert(track: Track): Long

    /**
     * LIMIT 1 returns a single row even when several tracks share the name.
     */
    @Query("SELECT * FROM track WHERE name = :name LIMIT 1")
    suspend fun byName(name: String): Track?

    @Query("SELECT * FROM track WHERE id = :id")
    suspend fun get(id: Long): Track?

    // Spår vars punkter inte är sparade som GPX.
    @Query("SELECT id FROM track WHERE gpxSavedAt IS NULL OR gpxSavedPoints IS NULL " +
        "OR gpxSavedPoints < (SELECT COALESCE(SUM(pointCount), 0) FROM session WHERE session.trackId = track.id)")
    /**
     * A gpxSavedPoints of 120 against sessions of 80 and 50 points (sum 130) counts as unsaved; at
     * 130 it does not. COALESCE makes a track with no sessions sum to 0.
     */
    suspend fun unsaved(): List<Long>

    @Query("UPDATE track SET gpxSavedAt = :at, gpxSavedPoints = :points WHERE id = :id")
    suspend fun setGpxSaved(id: Long, at: Long, points: Long)

    // En statusrad per spår.
    @Query(
        """
        SELECT track.id,
               track.name,
               track.archived,
               (SELECT COUNT(*) FROM session s WHERE s.trackId = track.id) sessionCount,
               (SELECT MAX(s.endedAt) FROM session s WHERE s.trackId = track.id
                AND s.endedAt IS NOT NULL) lastSessionEnd,
               (SELECT stopReason FROM session s WHERE s.trackId = track.id
                AND s.endedAt IS NOT NULL ORDER BY s.endedAt DESC LIMIT 1) lastStopReason,
               (SELECT pointCount FROM session s WHERE s.trackId = track.id
                AND s.endedAt IS NOT NULL ORDER BY s.endedAt DESC LIMIT 1) lastPointCount
        FROM track ORDER BY createdAt DESC
        """,
    )
    /**
     * The last* columns come from the session with the latest endedAt, so open sessions are
     * ignored. With no ended session they are NULL, while sessionCount can still be nonzero.
     */
    fun summaries(): Flow<List<TrackSummary>>

    // Spår vars punkter inte är uppladdade.
    @Query("SELECT id FROM track WHERE uploadedAt IS NULL OR uploadedPoints IS NULL " +
        "OR uploadedPoints < (SELECT COALESCE(SUM(pointCount), 0) FROM session WHERE session.trackId = track.id)")
    suspend fun unuploaded(): List<Long>

    @Query("UPDATE track SET uploadedAt = :at, uploadedPoints = :points WHERE id = :id")
    suspend fun setUploaded(id: Long, at: Long, points: Long)

    @Query("UPDATE track SET traktId = :traktId, traktArea = :area, archived = :archived WHERE id = :id")
    suspend fun setTrakt(id: Long, traktId: String?, area: String?, archived: Boolean): Int

    // Glömmer alla uppladdningar, så att spåren räknas som ej uppladdade.
    @Query("UPDATE track SET traktId = NULL, traktArea = NULL, uploadedAt = NULL, uploadedPoints = NULL")
    suspend fun forgetUploads()

    @Query("UPDATE track SET name = :name WHERE id = :id")
    suspend fun rename(id: Long, name: String): Int

    @Query("UPDATE track SET archived = :archived WHERE id = :id")
    suspend fun setArchived(id: Long, archived: Boolean): Int

    @Query("DELETE FROM track WHERE id = :id")
    suspend fun delete(id: Long): Int

    // Rutnätsceller där punkter finns under minst [minMinutes] olika minuter.
    @Query(
        """
        SELECT ROUND(p.lat, 3) AS lat,
               ROUND(p.lon, 3) AS lon,
               COUNT(DISTINCT p.t / 60000) AS minutes
        FROM point_cache p
        GROUP BY ROUND(p.lat, 3), ROUND(p.lon, 3)
        HAVING COUNT(DISTINCT p.t / 60000) >= :minMinutes
        """,
    )
    /**
     * Rounding to 3 decimals groups points into cells roughly a hundred metres tall. If t is in
     * milliseconds, t / 60000 buckets it into minutes, so 125000 lands in minute 2.
     */
    suspend fun workCells(minMinutes: Int): List<WorkCell>

    /**
     * Unarchived tracks come first (false sorts before true), newest first within each group.
     */
    @Query("SELECT * FROM track ORDER BY archived, createdAt DESC")
    suspend fun all(): List<Track>

    @Query("UPDATE track SET lastUsedAt = :at WHERE id = :id")
    suspend fun setLastUsed(id: Long, at: Long)

    // Utvidga bboxen med en enskild punkt.
    @Query("UPDATE track SET minLat = MIN(COALESCE(minLat, :lat), :lat), " +
        "minLon = MIN(COALESCE(minLon, :lon), :lon), " +
        "maxLat = MAX(COALESCE(maxLat, :lat), :lat), " +
        "maxLon = MAX(COALESCE(maxLon, :lon), :lon) WHERE id = :id")
    /**
     * COALESCE seeds a NULL bound with the point itself, so the first point gives a zero-size box.
     * For example, a lat range of 59.1..59.3 extended by 59.4 becomes 59.1..59.4.
     */
    suspend fun extendBbox(id: Long, lat: Double, lon: Double)
}
