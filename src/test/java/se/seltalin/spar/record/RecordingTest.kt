/*
 * The recording job as the app runs it: RecordingControl.start opens a session and starts
 * RecordingService, fixes from the GPS provider become stored points, and the ongoing
 * notification's Stop action ends the session with a receipt and a queued upload.
 */
package se.seltalin.spar.record

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.location.LocationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container
import se.seltalin.spar.data.RefusedException
import se.seltalin.spar.data.StopReason

@RunWith(AndroidJUnit4::class)
class RecordingTest {
    private val app = TestSetup.app
    private val repo get() = app.container.repository
    /**
     * JUnit makes a new test instance for each test, so each test gets its own host with no
     * service or start id carried over.
     */
    private val host = RecorderHost()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = TestSetup.completeSetup()

    /**
     * A missing notification renders as "null | null" rather than throwing, so a failed assertion
     * shows what was there.
     */
    private fun text(n: Notification?) = "${n?.extras?.getCharSequence(Notification.EXTRA_TITLE)} | " +
        "${n?.extras?.getCharSequence(Notification.EXTRA_TEXT)}"

    @Test
    fun fixesBecomePointsAndTheStopActionEndsTheSession() {
        // Signed in, so a stop queues the upload.
        app.getSharedPreferences("sync", 0).edit().putString("refresh_token", "r").commit()
        val track = runBlocking { repo.createTrack("Forest", System.currentTimeMillis()) }
        val id = runBlocking { RecordingControl.start(app, track) }
        host.runUntil { RecordingService.current != null }
        // A second start while this session is still open is refused.
        assertThrows(RefusedException::class.java) { runBlocking { RecordingControl.start(app, track) } }
        assertEquals("Forest | 0:00 · waiting for GPS fix", text(notifications.getNotification(1)))
        // Exactly one request is registered on the "gps" provider, and it asks for a 10 s
        // interval.
        val request = shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests("gps").single()
        assertEquals(10_000L, request.intervalMillis)

        // A fix without accuracy is not stored, so only the next three become points; each
        // host.fix call moves the clock on 10 s.
        host.fix(59.0, 18.0, accuracy = null)
        host.fix(59.0001, 18.0, 4f, alt = 12.5, speed = 1.2f)
        host.fix(59.0002, 18.0, 6f, alt = 13.0, speed = 1.4f)
        host.fix(59.0003, 18.0, 5f, alt = 13.5, speed = 1.3f)
        host.runUntil { runBlocking { repo.session(id)!!.pointCount } == 3 }
        val points = runBlocking { repo.pointsOf(id) }
        assertEquals(listOf(4f, 6f, 5f), points.map { it.accuracy })
        assertEquals(listOf(12.5, 13.0, 13.5), points.map { it.alt })
        assertEquals(1.4f, points[1].speed)
        // The fix line is refreshed at most every 30 s: it names the first stored fix.
        host.runUntil { "last fix" in text(notifications.getNotification(1)) }
        // ±4 m is the first stored fix (4f), since the line is not refreshed again within 30 s.
        assertTrue(Regex("Forest \\| 0:00 · last fix \\d\\d:\\d\\d ±4 m").matches(text(notifications.getNotification(1))))

        // Pending jobs are cleared so that the count at the end sees only what the stop queues.
        app.getSystemService(JobScheduler::class.java).cancelAll()
        // Sends the Stop action's PendingIntent, as a tap on the button would.
        notifications.getNotification(1).actions.single { it.title == "Stop" }.actionIntent.send()
        // Waits for both the service to go away and the receipt under id 2 to be posted.
        host.runUntil { RecordingService.current == null && notifications.getNotification(2) != null }
        val ended = runBlocking { repo.session(id)!! }
        assertEquals(StopReason.USER, ended.stopReason)
        assertNull(notifications.getNotification(1))
        val receipt = notifications.getNotification(2)
        // The duration follows the test clock, so only its form is checked; the point count is the
        // three stored fixes.
        assertTrue(text(receipt), Regex("Forest \\| Stopped · \\d+ s · 3 points").matches(text(receipt)))
        assertEquals(id, shadowOf(receipt.contentIntent).savedIntent.getLongExtra("stopped_session", -1))
        // The one pending job is the upload that the stop queued because a refresh token was
        // stored.
        assertEquals(1, app.getSystemService(JobScheduler::class.java).allPendingJobs.size)
    }

    @Test
    fun aQuietStopPostsNoReceiptAndAStartAfterItRecordsAgain() {
        val track = runBlocking { repo.createTrack("Forest", 0) }
        fun record(): Long = runBlocking { RecordingControl.start(app, track) }.also { host.runUntil { RecordingService.current != null } }
        val quiet = record()
        runBlocking { RecordingControl.stop(app, quiet = true) }
        // A quiet stop still makes the service stop itself; the host then destroys that instance,
        // which makes alive false.
        host.runUntil { !host.alive }
        assertEquals(StopReason.USER, runBlocking { repo.session(quiet)!!.stopReason })
        assertNull(notifications.getNotification(RecordingNotification.ID_STOPPED))

        // The service attaches the new session: a start after a stop is not dropped.
        val again = record()
        assertEquals(again, runBlocking { repo.openSession() }!!.id)
        // kill destroys the instance but leaves the new session open.
        host.kill()
    }

    @Test
    fun aStartTakenAsTheStopFinishesRecordsItsSession() {
        val track = runBlocking { repo.createTrack("Forest", 0) }
        runBlocking { RecordingControl.start(app, track) }
        host.runUntil { RecordingService.current != null }
        // The live instance is kept so that onStartCommand can be called on it directly, with
        // start ids 2 and 3, bypassing the host's delivery.
        val service = RecordingService.current!!
        val stop = Intent(app, RecordingService::class.java).setAction(RecordingService.ACTION_STOP)
        service.onStartCommand(stop.putExtra(RecordingService.EXTRA_QUIET, true), 0, 2)
        // The session has ended; the stop's last steps wait for the main thread.
        while (runBlocking { repo.openSession() } != null) Thread.sleep(10)
        // The main looper has not run since the stop, so this start is taken while the stop's last
        // steps are still pending.
        val again = runBlocking { RecordingControl.start(app, track) }
        // nextStartedService takes the intent that start queued off the queue, so runUntil will
        // not deliver it a second time.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 3)

        // The same instance stays current, so the late start was not lost when the stop finished.
        host.runUntil { RecordingService.current === service }
        host.fix(59.0, 18.0, 4f)
        host.runUntil { runBlocking { repo.session(again)!!.pointCount } == 1 }
        host.kill()
    }
}
