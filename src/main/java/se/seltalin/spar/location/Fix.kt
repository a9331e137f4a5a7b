package se.seltalin.spar.location

import se.seltalin.spar.data.Point

/** One location update, stamped with both UTC and monotonic time. */
data class Fix(
    val t: Long,                    // location.getTime()
    val elapsedNs: Long,            // location.getElapsedRealtimeNanos(): monotonic
    val bootCount: Int?,            // global boot_count at receipt; null where unreadable
    val receivedAt: Long,           // System.currentTimeMillis() at receipt
    val lat: Double,
    val lon: Double,
    val accuracy: Float,            // horizontal, metres
    val alt: Double? = null,        // metres
    val altAccuracy: Float? = null, // vertical, metres
    val speed: Float? = null,       // m/s
    val speedAccuracy: Float? = null,
    val bearing: Float? = null,     // degrees
    val bearingAccuracy: Float? = null,
    val provider: String,           // Location.getProvider(), "unknown" where null
) {
    /** Maps this fix to a stored point of the given session. */
    fun toPoint(sessionId: Long): Point = Point(
        sessionId = sessionId,
        t = t,
        elapsedNs = elapsedNs,
        bootCount = bootCount,
        receivedAt = receivedAt,
        lat = lat, lon = lon, accuracy = accuracy,
        alt = alt, altAccuracy = altAccuracy,
        speed = speed, speedAccuracy = speedAccuracy,
        bearing = bearing, bearingAccuracy = bearingAccuracy,
        provider = provider,
    )
}
