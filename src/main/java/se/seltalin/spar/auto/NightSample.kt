/*
 * Takes one position sample each night at 03:00, records it towards working out home, and triggers
 * auto-saving when appropriate. arm schedules a one-shot wake-up alarm for the next 03:00 that
 * broadcasts to AutoReceiver, and cancel removes it through the same PendingIntent. run gets a
 * balanced-power fix, stores it as a night sample in autoState, logs it beside the current home
 * estimate, and schedules AutoSaveJob when the phone is within 300 m of home with unsaved tracks.
 * currentPosition and run share position, which tries a fresh fix before a recent last-known one.
 */
package se.seltalin.spar.auto

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import se.seltalin.spar.container
import kotlinx.coroutines.withTimeoutOrNull
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

/**
 * Night-time position samples, taken once a day at 03:00. Each sample
 * is recorded for working out home; when the phone is at home and there
 * are unsaved tracks, an auto-save is scheduled.
 */
object NightSample {
    private val AT: LocalTime = LocalTime.of(3, 0)
    private const val RC_NIGHT = 30
    private const val TIMEOUT_MS = 30_000L
    /**
     * Two hours, i.e. 7,200,000 ms.
     */
    private const val LAST_MAX_AGE_MS = 2 * 60 * 60 * 1000L

    /**
     * The fixed request code and action make arm and cancel build a matching PendingIntent, so
     * cancel removes exactly the armed alarm.
     */
    private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        RC_NIGHT,
        Intent(context, AutoReceiver::class.java).setAction(AutoReceiver.ACTION_NIGHT),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun arm(context: Context) {
        val zone = ZoneId.systemDefault()
        var fire = LocalDate.now(zone).atTime(AT).atZone(zone)
        // If 03:00 today is now or already past, the alarm moves to tomorrow; armed at 02:59 it
        // fires in a minute, armed at 10:00 it fires at 03:00 the next day.
        if (fire.toInstant().toEpochMilli() <= System.currentTimeMillis()) {
            fire = fire.plusDays(1)
        }
        // This is a one-shot alarm that may fire while the device is idle; after it fires, it must
        // be armed again for the next night.
        context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            fire.toInstant().toEpochMilli(),
            pending(context),
        )
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(pending(context))
    }

    suspend fun run(context: Context) {
        // A night sample accepts an accuracy of up to 200 m, looser than the 50 m used by
        // currentPosition.
        val position = position(context, Priority.PRIORITY_BALANCED_POWER_ACCURACY, 200f)
        if (position == null) {
            AutoLog.add(context, "night: no position")
            return
        }
        val container = context.container
        container.autoState.addNight(
            AutoRules.Night(System.currentTimeMillis(), position),
        )
        // When home is null, the log shows how many nights agree instead of coordinates.
        val state = container.autoState.home.value
        AutoLog.add(
            context,
            "night: %.5f,%.5f; home %s".format(
                Locale.ROOT,
                position.lat,
                position.lon,
                state.home?.let { "%.5f,%.5f%s".format(Locale.ROOT, it.lat, it.lon, if (state.manual) " (by hand)" else "") }
                    ?: "not known (${state.nightsAgreeing} agree)",
            ),
        )
        // At home with unsaved tracks: have them saved automatically.
        val home = state.home ?: return
        val settings = container.settings.values.value
        if (!settings.autoSave || settings.gpxFolder == null) return
        // "At home" means within 300 m of the home point.
        if (AutoRules.distanceM(position, home) <= AutoRules.HOME_RADIUS_M &&
            container.repository.unsavedTracks().isNotEmpty()
        ) {
            AutoLog.add(context, "night: at home with unsaved tracks; auto-save")
            AutoSaveJob.schedule(context)
        }
    }

    /**
     * A one-off high-accuracy position, or null if none accurate to
     * 50 m is available.
     */
    suspend fun currentPosition(context: Context): AutoRules.LatLon? =
        position(context, Priority.PRIORITY_HIGH_ACCURACY, 50f)

    private suspend fun position(
        context: Context,
        priority: Int,
        maxAccuracyM: Float,
    ): AutoRules.LatLon? {
        val client = LocationServices.getFusedLocationProviderClient(context)
        val cancel = CancellationTokenSource()
        val request = CurrentLocationRequest.Builder().setPriority(priority).setDurationMillis(TIMEOUT_MS).build()
        val fresh: Location? = try {
            // The coroutine waits 5 s longer than the request's own duration, so the provider can
            // finish or give up first; on timeout or error, fresh is null.
            withTimeoutOrNull(TIMEOUT_MS + 5_000) {
                client.getCurrentLocation(request, cancel.token).await()
            }
        } catch (t: Throwable) {
            null
        }
        // This runs on every path, so a request still pending after a timeout is stopped.
        cancel.cancel()
        // A cached location older than two hours, or a failing lastLocation call, yields null.
        val location = fresh ?: run {
            // Fall back to the last known location, as long as it is recent.
            runCatching { client.lastLocation.await() }
                .getOrNull()
                ?.takeIf { System.currentTimeMillis() - it.time <= LAST_MAX_AGE_MS }
        } ?: return null
        // Written as a negation so that a NaN accuracy is rejected along with one worse than the
        // limit.
        if (!(location.accuracy <= maxAccuracyM)) return null
        return AutoRules.LatLon(location.latitude, location.longitude)
    }
}

/**
 * Adapts a Play services Task to a suspending call that resumes with the task's result or throws
 * its exception once the task completes. A failed task with no exception still throws an
 * IllegalStateException.
 */
internal suspend fun <T> Task<T>.await(): T =
    suspendCancellableCoroutine { cont ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) cont.resume(task.result)
            else cont.resumeWithException(task.exception ?: IllegalStateException("task failed"))
        }
    }
