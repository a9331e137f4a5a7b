/*
 * What the automatic-mode tests do as the phone around the app: positions from the GPS, the time
 * of day, alarms and jobs that fire, services the platform starts, and waiting while the app's
 * background work runs. Tracks with recorded points are made through the app's own repository.
 */
package se.seltalin.spar.auto

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container
import se.seltalin.spar.data.Point
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.record.RecordingService

object Phone {
    private val app get() = TestSetup.app
    val repository get() = app.container.repository
    val lm: LocationManager get() = app.getSystemService(LocationManager::class.java)

    /** Runs the main looper until [done] holds, while the app's background threads work. */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(3000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; auto.log: ${AutoLog.read(app)}")
    }

    /** Runs [block] on a background thread, as the app's receivers and jobs do. */
    fun <T> onIo(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        waitUntil("background work") { job.isCompleted }
        return runBlocking { job.await() }
    }

    /**
     * Lets the fence syncs the test started finish while its main looper still runs: AutoStart
     * keeps its sync lock across tests, and a sync left waiting for a task at the end of a test
     * would hold it for good, as Robolectric drops the main looper's messages between tests.
     */
    fun settle() = repeat(2) {
        Thread.sleep(100)
        onIo { AutoStart.sync(app) }
    }

    /** Lets [seconds] pass on the phone's clock, running what falls due. */
    fun pass(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    /** A GPS fix here and now; the clock moves on by [step] seconds first. */
    fun fix(lat: Double, lon: Double, accuracy: Float = 10f, speed: Float? = null, step: Long = 1) {
        pass(step)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            speed?.let { this.speed = it }
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Puts the phone in a time zone where the time of day is [hour]:30 now. */
    fun hour(hour: Int) {
        val utc = LocalDateTime.now(ZoneOffset.UTC).toLocalTime().toSecondOfDay() / 60
        val offset = Math.floorMod(hour * 60 + 30 - utc + 720, 1440) - 720
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)))
    }

    /** A track whose one session stood still for six minutes at [lat],[lon], last used at [usedAt]. */
    fun track(name: String, lat: Double, lon: Double, usedAt: Long): Long = onIo {
        val id = repository.createTrack(name, usedAt)
        val session = repository.startSession(id, usedAt, null)
        for (i in 0..5) {
            val t = usedAt + i * 60_000L
            repository.insertPoint(Point(sessionId = session, t = t, receivedAt = t, lat = lat, lon = lon, accuracy = 10f, provider = "gps"))
        }
        repository.endSession(session, StopReason.USER, usedAt + 360_000L)
        id
    }

    /** Read under AutoLog's lock, so a rewrite of auto.log in progress is never read half done. */
    fun log(): List<String> = synchronized(AutoLog) { AutoLog.read(app) }

    fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    fun title(id: Int): String? = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    fun alarm(action: String) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .firstOrNull { shadowOf(it.operation).savedIntent.action == action }

    /** Fires the armed alarm for [action] as AlarmManager would. */
    fun fireAlarm(action: String) {
        val alarm = alarm(action) ?: return fail("no alarm $action")
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun pendingJob(id: Int) = app.getSystemService(JobScheduler::class.java).getPendingJob(id) != null

    /** Runs the pending job [id] as JobScheduler would, until it says it finished. */
    fun runJob(id: Int) {
        val info = app.getSystemService(JobScheduler::class.java).getPendingJob(id) ?: return fail("no job $id")
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(info.service.className) as Class<JobService>).create().get()
        val params = JobParameters(null, null, id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        if (service.onStartJob(params)) waitUntil("job $id") { shadowOf(service).isJobFinished }
    }

    /** Hands the recording service the intents the app started it with, creating it at first. */
    fun serviceStarts(service: RecordingService? = null): RecordingService? {
        var running = service
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return running
            if (intent.component?.className != RecordingService::class.java.name) continue
            running = running ?: Robolectric.buildService(RecordingService::class.java, intent).create().get()
            running!!.onStartCommand(intent, 0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
