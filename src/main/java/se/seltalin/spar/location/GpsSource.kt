/*
 * Streams fixes from the framework GPS provider alone through LocationManager, passing each
 * Location to a FixMapper built around onFix. It uses the same request shape as FusedSource.
 */
package se.seltalin.spar.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import java.util.concurrent.Executor

/**
 * Location source backed by the framework GPS provider.
 */
class GpsSource(private val context: Context) : LocationSource {
    private val locationManager = context.getSystemService(LocationManager::class.java)

    @SuppressLint("MissingPermission")
    override fun register(
        intervalMs: Long,
        executor: Executor,
        onFix: (Fix) -> Unit,
    ): AutoCloseable {
        // The minimum interval equals the requested interval and the distance filter is zero, so
        // stationary updates keep flowing at the requested rate.
        val request = LocationRequest.Builder(intervalMs)
            .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
            .setMinUpdateIntervalMillis(intervalMs)
            .setMinUpdateDistanceMeters(0f)
            .build()
        val mapper = FixMapper(context, onFix)
        val listener = LocationListener { mapper.deliver(it) }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request, executor, listener)
        // Unregistering needs this exact listener instance.
        return AutoCloseable { locationManager.removeUpdates(listener) }
    }
}
