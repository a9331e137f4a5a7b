package se.seltalin.spar.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey
import androidx.room3.Index
import androidx.room3.PrimaryKey

/**
 * One location fix recorded in a session.
 */
@Entity(
    tableName = "point",
    foreignKeys = [ForeignKey(
        entity = Session::class, parentColumns = ["id"], childColumns = ["session_id"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("session_id", "t"), Index("session_id", "elapsed_nanos")],
)
/**
 * The two composite indexes serve per-session reads, ordered by t and by elapsed_nanos.
 * An id of 0 lets Room assign the row id on insert. The optional fields default to null, so a fix
 * without altitude, speed or bearing data is stored with NULL in those columns.
 */
data class Point(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "session_id") val sessionId: Long,
    val t: Long,                       // wall-clock — for display and ordering
    @ColumnInfo(name = "elapsed_nanos") val elapsedNs: Long? = null,
    /** Device boot count at the fix, null if unknown. */
    @ColumnInfo(name = "boot_count") val bootCount: Int? = null,
    /** When the fix reached the app; [t] is the fix's own time. */
    @ColumnInfo(name = "received_at") val receivedAt: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Float,
    /** metres above WGS84, null if the fix lacked it. */
    val alt: Double? = null,
    @ColumnInfo(name = "alt_accuracy") val altAccuracy: Float? = null,
    /** m/s, null if the fix lacked it. */
    val speed: Float? = null,
    /** Android `Location.getSpeedAccuracyMetersPerSecond()` — the provider's 1-σ
     * estimate of `speed`. */
    @ColumnInfo(name = "speed_accuracy") val speedAccuracy: Float? = null,
    /** Android `Location.getBearing()` — compass heading, degrees. */
    val bearing: Float? = null,
    @ColumnInfo(name = "bearing_accuracy") val bearingAccuracy: Float? = null,
    val provider: String,
)
