/*
 * Keeps one set of platform geofences in step with the work-cell data, the learned home and the
 * automatic-start and auto-save settings, and acts on their transitions. resync moves the work to
 * a background scope, and sync, one call at a time under a mutex, builds fence specs, hashes them
 * and replaces the whole registration only when the hash changed or a force was asked. Fence
 * broadcasts come back through onFenceEvent: a home entry schedules auto-save, a track exit
 * cancels an armed 07:00 alarm, and a dwell goes to onDwell, where AutoRules.decide picks start,
 * arm for 07:00 or skip. onSeven sends the 07:00 alarm back into onDwell, and checkStop ends an
 * automatic recording once its own recent fixes show driving. autoState holds the shared state:
 * fenceHash, fencesAvailable and sevenTrack, where -1 means no alarm is armed.
 */
package se.seltalin.spar.auto

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import se.seltalin.spar.data.RefusedException
import se.seltalin.spar.data.Session
import se.seltalin.spar.data.StartReason
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.container
import se.seltalin.spar.recovered
import se.seltalin.spar.record.ForgotStopRules
import se.seltalin.spar.record.RecordingControl
import se.seltalin.spar.record.RecordingNotification
import se.seltalin.spar.record.SetupState
import se.seltalin.spar.record.TickAlarm
import se.seltalin.spar.sync.TraktRules

/**
 * Automatic start. Keeps the geofences around work areas and home in
 * step with the settings, and starts a recording, arms the 07:00 start
 * or stops an automatic recording when the triggers fire.
 */
object AutoStart {

    /**
     * With a SupervisorJob, a failed launch does not cancel the scope, so later resyncs still run
     * after one sync throws.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises sync so two resyncs cannot interleave their remove and add calls or race on
     * autoState.fenceHash.
     */
    private val syncLock = Mutex()

    /** Recompute and apply the fence set, from the data and the settings. */
    fun resync(context: Context, force: Boolean = false) {
        // The application context is kept because the launched coroutine can outlive the component
        // that called resync.
        val app = context.applicationContext
        // A failure of the sync is logged, not thrown.
        scope.launch {
            runCatching { sync(app, force) }
                .onFailure { AutoLog.add(app, "sync failed: $it") }
        }
    }

    /**
     * The fence broadcast and the 07:00 broadcast use different request codes and actions, so
     * their PendingIntents never replace each other.
     */
    private const val RC_FENCES = 31
    private const val RC_SEVEN = 32

    /**
     * Each call builds the same PendingIntent, so removeGeofences matches what addGeofences
     * registered. It is mutable because the geofencing service writes the event into the intent it
     * delivers.
     */
    private fun fencePending(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, RC_FENCES,
            Intent(context, AutoReceiver::class.java).setAction(AutoReceiver.ACTION_FENCE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

    suspend fun sync(context: Context, force: Boolean = false) = syncLock.withLock {
        val container = context.container
        val values = container.settings.values.value
        val autoState = container.autoState
        val geofencing = LocationServices.getGeofencingClient(context)

        // Saving needs both the switch and a chosen GPX folder, and the home fence exists only for
        // saving.
        val saves = values.autoSave && values.gpxFolder != null
        val any = values.autoStart || saves
        if (!any) {
            // Only touch the platform when there is something to undo.
            if (autoState.fenceHash == null && !force) return@withLock
            // A failed removal is ignored, and the hash is cleared anyway, so a later sync with an
            // option turned on registers again.
            runCatching { geofencing.removeGeofences(fencePending(context)).await() }
            autoState.fenceHash = null
            // Turning both options off also stops the nightly sampling and drops any armed 07:00
            // start.
            NightSample.cancel(context)
            cancelSeven(context)
            AutoLog.add(context, "fences: none (both options off)")
            return@withLock
        }
        // The nightly sampling is armed whenever either option is on.
        NightSample.arm(context)
        // home is null until it has been learned. Then no home fence is made, and AutoRules gets
        // null.
        val home = autoState.home.value.home

        val specs = mutableListOf<AutoRules.Fence>()
        if (values.autoStart) {
            val repository = container.repository
            // Archived tracks are left out of both the last-used map and the area map, so they
            // never get a fence. Only tracks with a traktArea get a decoded area.
            val tracks = repository.allTracks().filter { !it.archived }
            val lastUsed = tracks.associate { it.id to it.lastUsedAt }
            val areas = tracks.filter { it.traktArea != null }
                .associate { it.id to TraktRules.decode(it.traktArea) }
            val cells = repository.workCells(AutoRules.CELL_MIN_MINUTES).map {
                AutoRules.Cell(it.trackId, it.cellLat, it.cellLon)
            }
            specs.addAll(AutoRules.trackFences(cells, home, lastUsed, areas))
        }
        val homeSpec = if (saves && home != null) AutoRules.homeFence(home) else null
        val allSpecs = specs + listOfNotNull(homeSpec)

        // The hash covers every spec, home included. When it equals the stored one and there is no
        // force, the platform is not called. For example, a second resync with unchanged data
        // stops here.
        val hash = AutoRules.fenceHash(allSpecs)
        if (hash == autoState.fenceHash && !force) return@withLock

        // Replace the whole set: remove everything, then add.
        runCatching { geofencing.removeGeofences(fencePending(context)).await() }

        // The empty set's hash is stored too, so repeated syncs with nothing to fence stop at the
        // hash check. The removal above has already cleared the old fences.
        if (allSpecs.isEmpty()) {
            autoState.fenceHash = hash
            AutoLog.add(
                context, "fences: none (no work areas" +
                    (if (home == null) ", home not known" else "") + ")"
            )
            return@withLock
        }

        // Track fences: dwell may start a recording, exit cancels a
        // pending 07:00 start.
        val fences = specs.map { spec ->
            Geofence.Builder()
                .setRequestId(spec.id)
                .setCircularRegion(spec.centre.lat, spec.centre.lon, spec.radiusM.toFloat())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
                .setLoiteringDelay(AutoRules.LOITER_MS)
                .setNotificationResponsiveness(AutoRules.RESPONSIVENESS_MS)
                .build()
        }
        // Home fence: entering schedules auto-save, leaving is logged.
        val homeFence = homeSpec?.let { spec ->
            Geofence.Builder()
                .setRequestId(spec.id)
                .setCircularRegion(spec.centre.lat, spec.centre.lon, spec.radiusM.toFloat())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(AutoRules.RESPONSIVENESS_MS)
                .build()
        }
        val request = GeofencingRequest.Builder()
            // No initial trigger for fences we are already inside.
            .setInitialTrigger(0)
            .addGeofences(fences + listOfNotNull(homeFence))
            .build()
        try {
            // The hash is stored only after a successful add. fencesAvailable is set to true again
            // here, which arms the one-time notice in fencesUnavailable for the next outage.
            geofencing.addGeofences(request, fencePending(context)).await()
            autoState.fenceHash = hash
            autoState.setFencesAvailable(true)
            AutoLog.add(
                context, "fences: ${specs.size} track(s) " +
                    specs.joinToString { "${it.id} r=${it.radiusM.toLong()}" } +
                    (if (homeSpec != null) " + home" else "") +
                    (if (force) " (forced)" else "")
            )
        } catch (e: ApiException) {
            // Clearing the hash on any failure makes the next sync with the same data retry
            // instead of stopping at the hash check.
            autoState.fenceHash = null
            if (e.statusCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                // Location accuracy is off; say so rather than simply
                // never firing.
                fencesUnavailable(context)
                return@withLock
            }
            AutoLog.add(context, "fences: add failed: ${GeofenceStatusCodes.getStatusCodeString(e.statusCode)}")
        } catch (e: SecurityException) {
            autoState.fenceHash = null
            AutoLog.add(context, "fences: add refused: $e")
        }
    }

    /**
     * Records that fences cannot work and logs it. The user is notified only when the previously
     * recorded flag was true, so repeated failures post one notice until an add succeeds again.
     */
    private fun fencesUnavailable(context: Context) {
        val state = context.container.autoState
        val wasAvailable = state.home.value.fencesAvailable
        state.setFencesAvailable(false)
        AutoLog.add(context, "fences: not available (Google Location Accuracy off?)")
        if (wasAvailable) {
            RecordingNotification.postAutoProblem(
                context, "Automatic start is paused",
                "Turn on Google Location Accuracy: Android Settings > Location > Location services."
            )
        }
    }

    /**
     * Decodes a fence broadcast and routes it by transition. For GEOFENCE_NOT_AVAILABLE it clears
     * the hash, so the next sync registers the fences again.
     */
    suspend fun onFenceEvent(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent)
        if (event == null) {
            AutoLog.add(context, "fence intent without an event")
            return
        }
        if (event.hasError()) {
            val code = GeofenceStatusCodes.getStatusCodeString(event.errorCode)
            AutoLog.add(context, "fence error $code")
            if (event.errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                // Forget the hash so the next sync adds the fences again.
                context.container.autoState.fenceHash = null
                fencesUnavailable(context)
            }
            return
        }
        // A null triggering list becomes empty, so the id checks below simply find nothing.
        val ids = event.triggeringGeofences.orEmpty().map { it.requestId }
        // Where the platform saw the transition. **Can be null** when the
        // transition carried no location.
        val at = event.triggeringLocation?.let {
            AutoRules.LatLon(it.latitude, it.longitude)
        }
        // Ids that are not track fences, such as home, give no track id. distinct drops repeats
        // when several fences of one track fire together.
        val tracks = ids.mapNotNull { AutoRules.trackIdOf(it) }.distinct()
        AutoLog.add(
            context, "fence event ${event.geofenceTransition} $ids" +
                if (at != null) " at %.5f,%.5f ±%.0f".format(Locale.ROOT, at.lat, at.lon, event.triggeringLocation?.accuracy ?: 0f) else ""
        )
        // Home fences report enter and exit, and track fences report exit and dwell, so only track
        // ids reach the dwell branch. An exit can carry home and track ids together, and then both
        // are handled.
        when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                if (AutoRules.HOME_ID in ids) onHome(context)
            }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                if (AutoRules.HOME_ID in ids) {
                    AutoLog.add(context, "home: left")
                }
                if (tracks.isNotEmpty()) onExit(context, tracks)
            }
            Geofence.GEOFENCE_TRANSITION_DWELL -> onDwell(context, tracks, at, "dwell")
            else -> AutoLog.add(context, "fence transition ${event.geofenceTransition} for $ids")
        }
    }

    /**
     * The person stayed at one of [trackIds]: a dwell reported through
     * [onFenceEvent], or the 07:00 alarm through [onSeven]. [where] is
     * the reported position, if any, and [what] names the trigger in
     * the log.
     */
    suspend fun onDwell(
        context: Context,
        trackIds: List<Long>,
        where: AutoRules.LatLon?,
        what: String
    ) {
        context.recovered()
        val container = context.container
        val values = container.settings.values.value
        val repository = container.repository
        val allTracks = repository.allTracks()
        // Archived tracks cannot be chosen, because lastUsed leaves them out. allTracks still
        // includes them, so their names resolve in the log and notices.
        val lastUsed = allTracks.filter { !it.archived }.associate { it.id to it.lastUsedAt }
        val setup = SetupState.check(context)
        val decision = AutoRules.decide(
            now = LocalDateTime.now(),
            trackIds = trackIds,
            lastUsed = lastUsed,
            enabled = values.autoStart,
            home = container.autoState.home.value.home,
            where = where,
            sessionOpen = repository.openSession() != null,
            setupComplete = setup.complete
        )
        // Falls back to "track <id>" when no track has that id.
        fun name(trackId: Long): String =
            allTracks.firstOrNull { it.id == trackId }?.name ?: "track $trackId"
        AutoLog.add(
            context, "$what ${trackIds.joinToString()}" +
                (if (where != null) " at %.5f,%.5f".format(Locale.ROOT, where.lat, where.lon) else "") +
                " -> $decision"
        )
        when (decision) {
            is AutoRules.Decision.Start -> start(
                context, decision.trackId, name(decision.trackId),
                values.autoDryRun
            )
            is AutoRules.Decision.AtSeven -> armSeven(context, decision.trackId)
            is AutoRules.Decision.Skip -> {
                // Only the "setup incomplete" skip tells the user, naming the first missing setup
                // step. Other skips appear only in the log line above.
                if (decision.why == "setup incomplete") {
                    RecordingNotification.postAutoProblem(
                        context, "Couldn't start ${name(trackIds.first())}",
                        "${setup.firstMissing?.title ?: "Setup"} is needed. Open the app."
                    )
                }
            }
        }
    }

    /**
     * In dry run the decision is logged and shown as a notification, but no session is opened.
     */
    private suspend fun start(context: Context, trackId: Long, name: String, dryRun: Boolean) {
        if (dryRun) {
            AutoLog.add(context, "dry run: would start $name")
            RecordingNotification.postDryRun(context, "Would start $name")
            return
        }
        try {
            // TickAlarm is armed only after the session has started. A RefusedException is just
            // logged, while an IllegalStateException also tells the user.
            val id = RecordingControl.start(context, trackId, StartReason.AUTO)
            TickAlarm.arm(context)
            AutoLog.add(context, "started session $id in $name")
        } catch (e: RefusedException) {
            AutoLog.add(context, "start refused: ${e.message}")
        } catch (e: IllegalStateException) {
            AutoLog.add(context, "start failed: $e")
            RecordingNotification.postAutoProblem(
                context, "Couldn't start $name",
                "Android refused to start recording. Open the app."
            )
        }
    }

    /**
     * Geofence exit. When [trackIds] includes the 07:00 track, the
     * morning alarm is cancelled: the person has already gone.
     */
    private fun onExit(context: Context, trackIds: List<Long>) {
        val state = context.container.autoState
        AutoLog.add(context, "exit ${trackIds.joinToString()}")
        // Only the track that armed the 07:00 start cancels it. Exits from other tracks are just
        // logged.
        if (trackIds.contains(state.sevenTrack)) {
            cancelSeven(context)
        }
    }

    private fun onHome(context: Context) {
        val values = context.container.settings.values.value
        AutoLog.add(context, "home: entered" + if (values.autoSave) "; auto-save" else "")
        if (values.autoSave && values.gpxFolder != null) {
            AutoSaveJob.schedule(context)
        }
    }

    // --- 07:00 start ---------------------------------------------------

    private fun sevenPending(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, RC_SEVEN,
            Intent(context, AutoReceiver::class.java).setAction(AutoReceiver.ACTION_SEVEN),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun armSeven(context: Context, trackId: Long) {
        // Exact when the app may schedule exact alarms, inexact otherwise.
        val zone = ZoneId.systemDefault()
        // The trigger time is today's WorkHours.FROM in the system zone. AlarmManager fires an
        // alarm set for a time already past at once.
        val at = LocalDate.now(zone).atTime(WorkHours.FROM).atZone(zone).toInstant().toEpochMilli()
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        try {
            // An exact alarm is used when allowed. The SecurityException catch falls back to an
            // inexact alarm if the permission is lost between the check and the call.
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, at, sevenPending(context)
                )
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, at, sevenPending(context)
                )
            }
        } catch (e: SecurityException) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, sevenPending(context))
        }
        // sevenPending is always the same PendingIntent, so arming again replaces the earlier
        // alarm. sevenTrack then holds only the most recent track.
        context.container.autoState.sevenTrack = trackId
        AutoLog.add(context, "07:00 start armed for track $trackId")
    }

    private fun cancelSeven(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // The alarm is cancelled before the track check, so any pending alarm is removed even when
        // sevenTrack is already -1.
        alarmManager.cancel(sevenPending(context))
        // Say so only when there was something to cancel.
        if (context.container.autoState.sevenTrack >= 0) {
            AutoLog.add(context, "07:00 start cleared")
        }
        context.container.autoState.sevenTrack = -1
    }

    suspend fun onSeven(context: Context) {
        val state = context.container.autoState
        val trackId = state.sevenTrack
        // The armed track is cleared before use, so one alarm starts at most one dwell decision. A
        // value of -1 means nothing was armed, for example after an exit cancelled it.
        state.sevenTrack = -1
        if (trackId < 0) return
        // No position to pass: the alarm fired, not a fence.
        onDwell(context, listOf(trackId), null, "07:00")
    }

    // --- automatic stop ------------------------------------------------

    /**
     * Should the running recording be stopped? Reads the recent fixes of
     * the recording itself ([ForgotStopRules.signs]).
     */
    suspend fun checkStop(context: Context, session: Session, now: Long): Boolean {
        // Only automatically started sessions are stopped, and only while automatic start is still
        // on. Manual recordings are never ended here.
        if (session.startReason != StartReason.AUTO) return false
        if (!context.container.settings.values.value.autoStart) return false
        // The last 21 minutes of fixes.
        val recent = context.container.repository
            .recentFixes(session.id, now - 1_260_000L)
            .map { ForgotStopRules.Fix(it.receivedAt, it.accuracy, it.speed) }
        // signs looks at the fixes in a 1_260_000 ms window before now, measured against the
        // session start. Only a DRIVING sign stops the recording.
        val reasons = ForgotStopRules.signs(session.startedAt, recent, now)
        if (ForgotStopRules.Sign.DRIVING !in reasons) return false
        AutoLog.add(context, "stop session ${session.id}: driving")
        // Returning true tells the caller the session was stopped with StopReason.AUTO.
        RecordingControl.stop(context, quiet = false, reason = StopReason.AUTO)
        return true
    }
}
