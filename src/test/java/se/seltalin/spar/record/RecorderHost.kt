/*
 * Plays the platform's part around the recorder in a test: delivers each RecordingService intent
 * the app starts (directly or through a PendingIntent) to the one live instance, creating it on
 * the first and destroying it once it stopped itself; fires the armed tick alarm when due; and
 * feeds GPS fixes through Robolectric's LocationManager, the clock moving on between them.
 */
package se.seltalin.spar.record

import android.app.AlarmManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import se.seltalin.spar.TestSetup

class RecorderHost {
    private val app = TestSetup.app
    private var service: ServiceController<RecordingService>? = null
    private var startId = 0

    /** Runs the main thread and delivers started services until [done] holds; fails after 10 s. */
    fun runUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            reap()
            deliverServices()
            shadowOf(Looper.getMainLooper()).idle()
            reap()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting")
    }

    /** Whether a recorder instance is alive (created and not yet destroyed). */
    val alive: Boolean get() = service != null

    private fun deliverServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != RecordingService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(RecordingService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** An instance that stopped itself is destroyed; a later start gets a new one. */
    private fun reap() {
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
        }
    }

    /** The platform kills the recorder: the instance is destroyed, the session stays open. */
    fun kill() {
        service?.destroy()
        service = null
    }

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun armedTick() = alarms.scheduledAlarms.firstOrNull {
        shadowOf(it.operation).savedIntent.component?.className == TickReceiver::class.java.name
    }

    /** The armed tick's count of missed looks, or null when no tick is armed. */
    val tickMissed: Int? get() = armedTick()?.let { shadowOf(it.operation).savedIntent.getIntExtra("missed", -1) }

    /** Moves the clock to the armed tick's time and fires it, as the platform does. */
    fun fireTick() {
        val tick = armedTick() ?: return fail("no tick armed")
        val wait = tick.triggerAtTime - SystemClock.elapsedRealtime()
        if (wait > 0) ShadowLooper.idleMainLooper(wait, TimeUnit.MILLISECONDS)
        alarms.fireAlarm(tick)
    }

    /** Ten seconds on, a GPS fix; a null [accuracy] sends one without. */
    fun fix(lat: Double, lon: Double, accuracy: Float?, alt: Double? = null, speed: Float? = null) {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            accuracy?.let { this.accuracy = it }
            alt?.let { altitude = it }
            speed?.let { this.speed = it }
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }
}
