/*
 * Forgot-to-stop reminders as the tick runs them on a recording's stored fixes: driving is
 * reminded of once per repeat gap, nothing is posted while reminders are off, and a long stretch
 * without a good fix is reminded of as indoors.
 */
package se.seltalin.spar.record

import android.app.Notification
import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container

// The app's wall clock (System.currentTimeMillis) follows Robolectric's clock only in instrumented
// classes, and the signs are read from receipt times.
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["se.seltalin.spar"])
class ForgotStopTest {
    private val app = TestSetup.app
    private val host = RecorderHost()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = TestSetup.completeSetup()

    private fun text(id: Int) = notifications.getNotification(id)?.extras?.let {
        "${it.getString(Notification.EXTRA_TITLE)} | ${it.getString(Notification.EXTRA_TEXT)}"
    }

    /** Fires the tick and waits until the receiver armed the next one. */
    private fun tick() {
        host.fireTick()
        host.runUntil { host.tickMissed != null }
    }

    @Test
    fun remindsOfDrivingOncePerGapAndOfIndoorsOnlyWhileOn() {
        val id = runBlocking { RecordingControl.start(app, app.container.repository.createTrack("Forest", 0)) }
        host.runUntil { RecordingService.current != null }
        // 80 s at 36 km/h, each fix stored before the clock moves on.
        repeat(9) { n ->
            host.fix(59.0 + n * 0.001, 18.0, 5f, speed = 10f)
            host.runUntil { runBlocking { app.container.repository.session(id)!!.pointCount } == n + 1 }
        }
        tick()
        assertEquals("Still recording Forest? | You seem to be driving. Stop it if the shift is over.", text(4))
        app.getSystemService(NotificationManager::class.java).cancel(4)
        tick()
        assertNull(text(4))

        app.container.settings.setReminders(false)
        ShadowLooper.idleMainLooper(21, TimeUnit.MINUTES)
        tick()
        assertNull(text(5))
        app.container.settings.setReminders(true)
        tick()
        assertEquals("Still recording Forest? | No good GPS fix for 20 min; indoors? Stop it if the shift is over.", text(5))
        assertNull(text(4))
        host.kill()
    }
}
