/*
 * Streams fixes from the Play services fused location client, handing each delivered location to a
 * FixMapper built around the caller's onFix on the caller's executor.
 */
package se.seltalin.spar.location

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.Executor

/**
 * Location source backed by the fused location provider.
 */
class FusedSource(private val context: Context) : LocationSource {
    private val client = LocationServices.getFusedLocationProviderClient(context)

    @SuppressLint("MissingPermission")
    override fun register(
        intervalMs: Long,
        executor: Executor,
        onFix: (Fix) -> Unit,
    ): AutoCloseable {
        // Uses high-accuracy priority, with the minimum update interval equal to the requested one
        // and a zero distance filter, so updates are not held back while stationary.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs)
            .setMinUpdateDistanceMeters(0f)
            .build()
        val mapper = FixMapper(context, onFix)
        val listener = LocationListener { mapper.deliver(it) }
        client.requestLocationUpdates(request, executor, listener)
        // Removal needs the same listener object, which only this closer retains.
        return AutoCloseable { client.removeLocationUpdates(listener) }
    }
}
