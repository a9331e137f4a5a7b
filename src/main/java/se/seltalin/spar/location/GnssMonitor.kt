/*
 * Reports satellite counts from framework GNSS status callbacks. Each status snapshot is copied
 * into parallel arrays and reduced by Satellites.count, and an engine stop is reported as null.
 * The callback stays registered until the returned closer unregisters it.
 */
package se.seltalin.spar.location

import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import java.util.concurrent.Executor

/**
 * Live satellite counts from the framework GNSS status stream. Counts
 * unique (constellation, svid) pairs; a pair is used if any of its
 * entries was used in the fix.
 */
class GnssMonitor(context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)

    /**
     * Register for status updates. `onStatus` receives null when the
     * GNSS engine stops (`onStopped`). Callbacks are delivered on
     * `executor`.
     */
    fun register(executor: Executor, onStatus: (Satellites?) -> Unit): AutoCloseable {
        val callback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                val count = status.satelliteCount
                // Index i in all three arrays describes the same status entry, which is how count
                // pairs each constellation with its svid and used flag.
                val constellations = IntArray(count) { status.getConstellationType(it) }
                val svids = IntArray(count) { status.getSvid(it) }
                val used = BooleanArray(count) { status.usedInFix(it) }
                onStatus(Satellites.count(constellations, svids, used))
            }

            // Reporting null rather than zero counts lets a stopped engine be told apart from an
            // empty sky.
            override fun onStopped() = onStatus(null)
        }
        locationManager.registerGnssStatusCallback(executor, callback)
        return AutoCloseable { locationManager.unregisterGnssStatusCallback(callback) }
    }
}
