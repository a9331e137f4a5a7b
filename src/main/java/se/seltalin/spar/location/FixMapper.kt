/*
 * Converts each platform location into a Fix and hands it to the onFix callback, or logs it and
 * drops it. The boot count is read once, when the mapper is built, and every fix from this
 * instance carries it. deliver is the only entry point: it checks ordering first, then accuracy,
 * then copies each optional field only when the location reports it.
 */
package se.seltalin.spar.location

import android.content.Context
import android.location.Location
import android.provider.Settings
import android.util.Log

/**
 * Turns platform `Location`s into [Fix]es: stamps `receivedAt` and `bootCount` the moment a
 * fix arrives, and drops fixes whose elapsed realtime is not after the previous one, as well
 * as fixes without an accuracy.
 */
class FixMapper(context: Context, private val onFix: (Fix) -> Unit) {
    /** Global boot_count, carried on every fix; null where unreadable. */
    private val bootCount: Int? =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
            .takeIf { it >= 0 }

    /**
     * One filter per mapper, so the previous-fix comparison spans all deliver calls on this
     * instance.
     */
    private val filter = StaleFixFilter()

    fun deliver(location: Location) {
        // Read before any check, so the stamp is the arrival time rather than the time after
        // filtering.
        val receivedAt = System.currentTimeMillis()
        // The stale check runs before the accuracy check, so a stale fix that also lacks accuracy
        // is logged as stale.
        if (!filter.accept(location.elapsedRealtimeNanos)) {
            Log.i(TAG, "dropped stale fix: elapsed ${location.elapsedRealtimeNanos} not after the previous")
            return
        }
        if (!location.hasAccuracy()) {
            // No accuracy is fabricated: a fix without one is dropped.
            Log.w(TAG, "dropped fix without accuracy from ${location.provider}")
            return
        }
        // Each optional field is null unless its has-flag is set, so a reported zero is kept and
        // an absent value never turns into zero.
        onFix(
            Fix(
                t = location.time,
                elapsedNs = location.elapsedRealtimeNanos,
                bootCount = bootCount,
                receivedAt = receivedAt,
                lat = location.latitude,
                lon = location.longitude,
                accuracy = location.accuracy,
                // Altitude straight from the location: no conversion is applied.
                alt = if (location.hasAltitude()) location.altitude else null,
                altAccuracy = if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters else null,
                speed = if (location.hasSpeed()) location.speed else null,
                speedAccuracy = if (location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond else null,
                bearing = if (location.hasBearing()) location.bearing else null,
                bearingAccuracy = if (location.hasBearingAccuracy()) location.bearingAccuracyDegrees else null,
                provider = location.provider ?: "unknown",
            ),
        )
    }

    private companion object {
        const val TAG = "Spar.Location"
    }
}
