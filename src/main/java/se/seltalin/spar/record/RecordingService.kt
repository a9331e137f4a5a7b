/*
 * Records location fixes as stored points of the currently open session, running as a
 * location-type foreground service. onStartCommand sends each intent either to begin or to stop.
 * begin reads the open session on the IO dispatcher, posts the foreground notification once, then
 * registers for fixes on a single-thread executor whose callback, store, writes each point under a
 * wake lock. Session fields are written on the main thread and read on the fix thread, while the
 * starting and stopping flags are touched only on the main thread and keep begin and stop from
 * interleaving badly.
 */
package se.seltalin.spar.record

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.app.ServiceCompat

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import se.seltalin.spar.auto.AutoStart
import se.seltalin.spar.container
import se.seltalin.spar.data.Repository
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.location.Fix
import se.seltalin.spar.recovered
import se.seltalin.spar.sync.UploadJob

/**
 * The recording foreground service: while a session is open, turn location
 * fixes into stored points.
 *
 * **Start** runs `recovered(...)` first, then re-attaches the open session (if
 * any), posts the foreground notification, arms the tick alarm and registers
 * for location fixes.
 *
 * **Stop** closes the location request, ends the session, posts the receipt
 * (a separate one for auto-stops), resyncs auto-start and schedules the upload.
 */
class RecordingService : Service() {

    /**
     * Coroutines launched here start on the main thread without an extra dispatch, and the
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Resolved from the container on every access rather than cached.
     */
    private val repo: Repository get() = container.repository

    /**
     * Handle returned by locationSource.register; stop and onDestroy close it and reset it to
     * null.
     */
    private var request: AutoCloseable? = null
    /**
     * Executor that delivers fixes; only onDestroy shuts it down.
     */
    private var fixThread: ExecutorService? = null

    // Session state, read from the fix thread as well as the main thread,
    // so these fields are @Volatile and lastFix is an immutable snapshot.
    @Volatile private var sessionId: Long? = null
    @Volatile private var trackName: String = ""
    @Volatile private var startedAt: Long = 0
    /**
     * Taken when the service attaches, not when the session began, and passed to fixLine as the
     * elapsed-clock partner of startedAt.
     */
    @Volatile private var startElapsedNs: Long = 0
    @Volatile private var lastFix: LastFix? = null

    /** Guards against overlapping starts (main thread only). */
    private var starting = false
    /**
     * Set by stop and cleared by the next begin; begin checks it after its reads and abandons
     * before posting the foreground notification, so only a stop that lands during those reads
     * wins.
     */
    private var stopping = false

    /** Throttle for notification refreshes driven by the fix callback. */
    @Volatile private var lastRefreshElapsedMs = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand action=${intent?.action} flags=$flags startId=$startId")
        // Any action other than ACTION_STOP starts recording, including a null intent, which is
        // what the system delivers when it recreates a START_STICKY service; hence restarted.
        when (intent?.action) {
            // The reason is AUTO only when the extra exactly equals StopReason.AUTO.sql; a missing
            // or different value gives USER.
            ACTION_STOP -> stop(
                quiet = intent.getBooleanExtra(EXTRA_QUIET, false),
                reason = if (intent.getStringExtra(EXTRA_REASON) == StopReason.AUTO.sql) StopReason.AUTO else StopReason.USER,
            )
            else -> begin(restarted = intent == null)
        }
        // Asks the system to recreate the service after its process is killed, so begin can
        // reattach the still-open session.
        return START_STICKY
    }

    private fun begin(restarted: Boolean) {
        // Already recording, or a start is in flight: nothing to do.
        if (sessionId != null || starting) return
        // Without permission + enabled provider, record nothing and do NOT
        // call startForeground; the open session is left for a later start.
        val setup = SetupState.check(this)
        if (!setup.canRecord) {
            Log.w(TAG, "cannot record (missing ${setup.missing}); not calling startForeground, session left open")
            stopSelf()
            return
        }
        // Set synchronously before launching, so a second start arriving on the main thread
        // returns at the guard above.
        starting = true
        stopping = false
        scope.launch {
            try {
                // Recovery first, in every start.
                this@RecordingService.recovered()
                val session = withContext(Dispatchers.IO) { repo.openSession() }
                if (session == null) {
                    Log.i(TAG, "no open session (restarted=$restarted); stopping")
                    stopSelf()
                    return@launch
                }
                val track = withContext(Dispatchers.IO) { repo.track(session.trackId) }
                val last = withContext(Dispatchers.IO) { repo.lastPoint(session.id) }
                // A stop landed while we were reading: don't bring the notification back.
                if (stopping) return@launch
                // Falls back to "Track <trackId>" when no track row exists.
                trackName = track?.name ?: "Track ${session.trackId}"
                startedAt = session.startedAt
                // The stored last point keeps its elapsed time only if it was written in this
                // boot. For example, a point saved in boot 4 read back in boot 5 gives a null
                // lastFix, as does an unreadable boot count.
                startElapsedNs = SystemClock.elapsedRealtimeNanos()
                // The last point's elapsed time is only meaningful within the same boot.
                lastFix = last?.takeIf { it.bootCount != null && it.bootCount == bootCount(this@RecordingService) }
                    ?.elapsedNs
                    ?.let { LastFix(last.t, last.accuracy, it) }
                // The one and only foreground post for this session.
                try {
                    // ID_ONGOING is the same id refreshNotification later re-posts under, so
                    // refreshes replace this notification.
                    ServiceCompat.startForeground(
                        this@RecordingService,
                        RecordingNotification.ID_ONGOING,
                        buildNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                    )
                } catch (e: ForegroundServiceStartNotAllowedException) {
                    // Background-start restrictions: don't crash; leave the
                    // session to the next start.
                    Log.e(TAG, "startForeground not allowed; session left open", e)
                    stopSelf()
                    return@launch
                } catch (e: SecurityException) {
                    Log.e(TAG, "startForeground refused; session left open", e)
                    // Same handling as the background-start case: no crash, and the session stays
                    // open in storage.
                    stopSelf()
                    return@launch
                }
                // Assigned only after startForeground succeeded, so refreshNotification and the
                // begin guard see no session until the notification is up.
                sessionId = session.id
                current = this@RecordingService
                RecordingNotification.cancel(this@RecordingService, RecordingNotification.ID_RECORDING_LOST)
                TickAlarm.arm(this@RecordingService, 0)
                registerFixes(session.id)
                Log.i(TAG, "recording session ${session.id} into '$trackName' (restarted=$restarted, points so far ${session.pointCount})")
            } finally {
                // Runs on every exit path, including the early returns and exceptions, so a failed
                // start never blocks later ones.
                starting = false
            }
        }
    }

    private fun registerFixes(sessionId: Long) {
        // A single thread stores fixes one at a time, in delivery order.
        val thread = Executors.newSingleThreadExecutor { task -> Thread(task, "Spar-fixes") }
        fixThread = thread
        val pm = getSystemService(PowerManager::class.java)
        // Read once per registration; a changed interval takes effect on the next start.
        val interval = container.settings.fixIntervalMs
        try {
            // The session id is captured for this registration, so the fixes it delivers are
            // stored under it.
            request = container.locationSource.register(interval, thread) { fix ->
                store(sessionId, fix, pm)
            }
            Log.i(TAG, "location request registered (${interval} ms)")
        } catch (e: SecurityException) {
            // On refusal request stays null, and the session remains open with no fixes arriving.
            Log.e(TAG, "location request refused", e)
        }
    }

    /**
     * Store one fix (no row if the session just ended). Runs on the fix
     * thread, holding a partial wake lock for the write.
     */
    private fun store(sessionId: Long, fix: Fix, pm: PowerManager) {
        // A new wake lock per fix keeps the device awake only for this write.
        val wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Spar:write")
        wake.acquire(WRITE_WAKE_LOCK_TIMEOUT_MS)
        try {
            // Blocking here is acceptable because this thread does nothing but store fixes.
            val id = runBlocking { repo.insertPoint(fix.toPoint(sessionId)) }
            // A null id means the repository rejected the point because the session had already
            // ended.
            if (id == null) {
                Log.i(TAG, "fix after the session ended; not stored")
                return
            }
            lastFix = LastFix(fix.t, fix.accuracy, fix.elapsedNs)
            Log.d(TAG, "stored point $id ±${fix.accuracy} m")
            // Refresh the notification's fix line at most every 30 s.
            if (SystemClock.elapsedRealtime() - lastRefreshElapsedMs >= NOTIFICATION_REFRESH_MS) {
                refreshNotification()
            }
        } catch (e: Exception) {
            // Caught so that one failed write does not end the task; later fixes are still stored.
            Log.e(TAG, "storing a fix failed", e)
        } finally {
            // The timeout may already have released the lock, so release only while it is still
            // held.
            if (wake.isHeld) wake.release()
        }
    }

    /** Tick alarm callback: refresh the ongoing notification. */
    fun onTick() = refreshNotification()

    private fun buildNotification(): Notification = RecordingNotification.ongoing(
        context = this,
        trackName = trackName,
        startedAt = startedAt,
        fixLine = NotificationText.fixLine(
            lastFix = lastFix,
            startedAt = startedAt,
            startElapsedNs = startElapsedNs,
            nowElapsedNs = SystemClock.elapsedRealtimeNanos(),
        ),
    )

    private fun refreshNotification() {
        // Nothing is posted when no session is attached.
        if (sessionId == null) return
        lastRefreshElapsedMs = SystemClock.elapsedRealtime()
        RecordingNotification.notify(this, RecordingNotification.ID_ONGOING, buildNotification())
    }

    private fun stop(quiet: Boolean, reason: StopReason) {
        // Keeps an in-flight start from posting the notification.
        stopping = true
        scope.launch {
            // Closing the request first stops new fixes; a fix already in flight reaches
            // insertPoint, which returns null once the session has ended.
            request?.close()
            request = null
            TickAlarm.cancel(this@RecordingService)
            // When stop arrives without an attached session, for example after a fresh process
            // start, the open session is looked up in storage.
            val id = sessionId ?: withContext(Dispatchers.IO) { repo.openSession()?.id }
            sessionId = null
            current = null
            if (id == null) {
                Log.i(TAG, "stop: no open session")
                ServiceCompat.stopForeground(this@RecordingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
                return@launch
            }
            // Re-reads the session after ending it to get the stored endedAt and pointCount.
            val ended = withContext(Dispatchers.IO) {
                repo.endSession(id, reason, System.currentTimeMillis())
                repo.session(id)
            }
            val name = withContext(Dispatchers.IO) { ended?.let { repo.track(it.trackId)?.name } }
            // Falls back to the name cached by begin when the track lookup gives nothing.
            val trackName = name ?: this@RecordingService.trackName
            Log.i(TAG, "stopped session $id: ended_at=${ended?.endedAt} points=${ended?.pointCount} quiet=$quiet")
            // The ongoing notification is removed before any receipt is posted.
            ServiceCompat.stopForeground(this@RecordingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            val endedAtMs = ended?.endedAt
            // A receipt needs the ended row and its endedAt. The duration is endedAt minus
            // startedAt; for example, 61000 - 1000 = 60000 ms.
            if (!quiet && endedAtMs != null && ended != null) {
                if (reason == StopReason.AUTO) {
                    RecordingNotification.postAutoStopped(
                        this@RecordingService, trackName, id, endedAtMs - ended.startedAt, ended.pointCount.toLong(),
                    )
                } else {
                    RecordingNotification.postStopped(
                        this@RecordingService, trackName, id, endedAtMs - ended.startedAt, ended.pointCount.toLong(),
                    )
                }
            }
            // Re-evaluate auto-start and schedule the upload of the ended session.
            AutoStart.resync(this@RecordingService)
            UploadJob.schedule(this@RecordingService)
            // Runs after auto-start is resynced and the upload scheduled, on every path that found
            // a session, unless a later start has cleared stopping and goes on in this instance.
            if (stopping) stopSelf()
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy (session $sessionId)")
        request?.close()
        request = null
        fixThread?.shutdown()
        // Clears the shared reference only if it still points at this instance.
        if (current === this) current = null
        // Cancels any begin or stop coroutine still in flight.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Started-only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "se.seltalin.spar.action.START"
        const val ACTION_STOP = "se.seltalin.spar.action.STOP"
        const val EXTRA_QUIET = "quiet"
        const val EXTRA_REASON = "reason"

        /** The running service while it owns a session. */
        @Volatile
        var current: RecordingService? = null
            private set

        /** Minimum gap between fix-triggered notification refreshes. */
        private const val NOTIFICATION_REFRESH_MS = 30_000L

        /** Wake-lock cap for storing one fix. */
        private const val WRITE_WAKE_LOCK_TIMEOUT_MS = 10_000L

        private const val TAG = "Spar.Service"

        /** Settings.Global "boot_count", or null when unreadable. */
        fun bootCount(context: Context): Int? {
            // Returns -1 when the setting is missing, which becomes null below.
            val count = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
            return count.takeIf { it >= 0 }
        }
    }
}
