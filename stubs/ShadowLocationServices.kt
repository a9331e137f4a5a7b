/*
 * Stand-in for the Google Play services location host, which Robolectric lacks. A Robolectric
 * custom shadow of LocationServices, registered for every test by the `shadows=` line in
 * src/test/resources/robolectric.properties, hands out clients that answer, on this machine, only
 * the calls the app makes:
 * - fused client: location updates, the current and the last location, all taken from the GPS
 *   provider of Robolectric's LocationManager and handed on as provider "fused";
 * - geofencing client: add and remove by PendingIntent. Fences are kept as registered, and each
 *   fix of that GPS provider is checked against them; enter and exit are sent at once, a dwell
 *   once the fix stayed inside for the loitering delay (main looper clock), each as the broadcast
 *   GeofencingEvent.fromIntent reads. Fences the phone is already inside when they are added fire
 *   nothing (initial trigger 0, the only one the app asks for). With location switched off an add
 *   fails with GEOFENCE_NOT_AVAILABLE.
 * Tests feed positions with shadowOf(LocationManager).simulateLocation and idle the main looper,
 * where tasks complete and fences fire. The state belongs to the Application, so each test starts
 * with none.
 */
package se.seltalin.spar.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.location.LocationListener as PlatformListener
import android.location.LocationRequest as PlatformRequest
import com.google.android.gms.location.LocationListener as FusedListener

/** Shadow of [LocationServices]: its clients for a Context, backed by [Host]. */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            client(context) { host, name, args -> host.fused(name, args) }

        @JvmStatic
        @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient =
            client(context) { host, name, args -> host.geofencing(name, args) }

        /** The host of the app under test; a new app (a new test) gets a new one. */
        private var host: Host? = null

        /** A client of interface [T] whose calls go, by name, to the app's [Host]. */
        private inline fun <reified T> client(context: Context, crossinline call: (Host, String, List<Any?>) -> Any?): T {
            val app = context.applicationContext
            val current = synchronized(this) { host?.takeIf { it.app === app } ?: Host(app).also { host = it } }
            return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
                when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "stand-in ${T::class.java.simpleName}"
                    else -> call(current, method.name, args?.toList().orEmpty())
                }
            } as T
        }
    }

    /** The Play services location host of one app. */
    private class Host(val app: Context) {
        private val lm = app.getSystemService(LocationManager::class.java)
        private val main = Handler(Looper.getMainLooper())
        private val listeners = HashMap<FusedListener, PlatformListener>()

        fun fused(name: String, args: List<Any?>): Any? = when {
            name == "requestLocationUpdates" && args[1] is Executor -> {
                val request = args[0] as LocationRequest
                val listener = args[2] as FusedListener
                val platform = PlatformListener { listener.onLocationChanged(fused(it)) }
                synchronized(listeners) { listeners.put(listener, platform) }?.let(lm::removeUpdates)
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    PlatformRequest.Builder(request.intervalMillis)
                        .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
                        .setMinUpdateDistanceMeters(request.minUpdateDistanceMeters)
                        .build(),
                    args[1] as Executor, platform,
                )
                Tasks.forResult(null)
            }
            name == "removeLocationUpdates" && args[0] is FusedListener -> {
                synchronized(listeners) { listeners.remove(args[0]) }?.let(lm::removeUpdates)
                Tasks.forResult(null)
            }
            name == "getCurrentLocation" && args[0] is CurrentLocationRequest -> {
                val request = args[0] as CurrentLocationRequest
                val result = TaskCompletionSource<Location?>()
                val signal = CancellationSignal()
                (args[1] as CancellationToken).onCanceledRequested { signal.cancel() }
                lm.getCurrentLocation(
                    LocationManager.GPS_PROVIDER,
                    PlatformRequest.Builder(0).setDurationMillis(request.durationMillis).build(),
                    signal, Executor { main.post(it) },
                ) { result.trySetResult(it?.let(::fused)) }
                result.task
            }
            name == "getLastLocation" && args.isEmpty() ->
                Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let(::fused))
            else -> throw UnsupportedOperationException("stand-in has no fused $name$args")
        }

        private fun fused(location: Location) = Location(location).apply { provider = "fused" }

        /** One registered fence, whether the last fix was inside it, and how often it was entered. */
        private class Kept(val fence: Geofence, val intent: PendingIntent, var inside: Boolean) {
            var entries = 0
        }

        private val fences = LinkedHashMap<String, Kept>()
        private val watcher = PlatformListener { onFix(it) }

        fun geofencing(name: String, args: List<Any?>): Any? = synchronized(fences) {
            when {
                name == "addGeofences" && !lm.isLocationEnabled ->
                    Tasks.forException<Void>(ApiException(Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)))
                name == "addGeofences" && args[0] is GeofencingRequest -> {
                    val at = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    for (fence in (args[0] as GeofencingRequest).geofences) {
                        fences[fence.requestId] = Kept(fence, args[1] as PendingIntent, at != null && contains(fence, at))
                    }
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, watcher, Looper.getMainLooper())
                    Tasks.forResult(null)
                }
                name == "removeGeofences" && args[0] is PendingIntent -> {
                    fences.values.removeAll { it.intent == args[0] }
                    if (fences.isEmpty()) lm.removeUpdates(watcher)
                    Tasks.forResult(null)
                }
                else -> throw UnsupportedOperationException("stand-in has no geofencing $name$args")
            }
        }

        private fun contains(fence: Geofence, at: Location): Boolean {
            val d = FloatArray(1)
            Location.distanceBetween(fence.latitude, fence.longitude, at.latitude, at.longitude, d)
            return d[0] <= fence.radius
        }

        /**
         * Enter and exit are sent at once, a dwell after the loitering delay to the fences still
         * kept and not left since this fix. Fences of one intent and transition share a broadcast.
         */
        private fun onFix(at: Location) = synchronized(fences) {
            val crossed = fences.values.filter { contains(it.fence, at) != it.inside }
            crossed.forEach { it.inside = !it.inside; if (it.inside) it.entries++ }
            crossed.groupBy {
                it.intent to if (it.inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
            }.forEach { (key, group) -> send(group, key.second, at) }
            crossed.filter { it.inside && it.fence.transitionTypes and Geofence.GEOFENCE_TRANSITION_DWELL != 0 }
                .groupBy { it.intent to it.fence.loiteringDelay }
                .forEach { (key, group) ->
                    val entered = group.associateWith { it.entries }
                    main.postDelayed({
                        synchronized(fences) {
                            val still = group.filter { it.entries == entered[it] && it.inside && fences[it.fence.requestId] === it }
                            send(still, Geofence.GEOFENCE_TRANSITION_DWELL, at)
                        }
                    }, key.second.toLong())
                }
        }

        private fun send(all: List<Kept>, transition: Int, at: Location) {
            val kept = all.filter { it.fence.transitionTypes and transition != 0 }
            if (kept.isEmpty()) return
            val list = ArrayList(kept.map { k ->
                val parcel = Parcel.obtain()
                try {
                    (k.fence as Parcelable).writeToParcel(parcel, 0)
                    parcel.marshall()
                } finally {
                    parcel.recycle()
                }
            })
            kept.first().intent.send(
                app, 0,
                Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", Location(at)),
            )
        }
    }
}
