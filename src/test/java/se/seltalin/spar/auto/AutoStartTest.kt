/*
 * Automatic start as the phone drives it: the fence set built when the app starts, fence events
 * from the Play services stand-in delivered to AutoReceiver, the 07:00 alarm, the tick that stops
 * an automatic recording, and the boot broadcast.
 */
package se.seltalin.spar.auto

import android.Manifest
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.seltalin.spar.MainActivity
import se.seltalin.spar.TestSetup
import se.seltalin.spar.TestSetup.app
import se.seltalin.spar.auto.Phone.fix
import se.seltalin.spar.auto.Phone.log
import se.seltalin.spar.auto.Phone.onIo
import se.seltalin.spar.auto.Phone.repository
import se.seltalin.spar.auto.Phone.waitUntil
import se.seltalin.spar.container
import se.seltalin.spar.data.Point
import se.seltalin.spar.data.StartReason
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.record.RecordingControl
import se.seltalin.spar.record.RecordingNotification
import se.seltalin.spar.record.RecordingService
import se.seltalin.spar.record.TickReceiver

/**
 * Drives automatic start end to end through the Phone helpers. Each test adds tracks and a home
 * and turns options on. It calls AutoStart.sync on a background thread. It then plays fixes, clock
 * hours, alarms, a tick or a boot at the app and checks auto.log lines, alarms, jobs,
 * notifications and the repository. setUp completes setup and sets the local time to 10:30.
 * tearDown lets pending syncs finish and restores the time zone that Phone.hour replaced. Log
 * lines are found by counting matches before an action and waiting for one more, so lines from
 * earlier steps are not taken as new.
 */
@RunWith(AndroidJUnit4::class)
class AutoStartTest {
    /**
     * Phone.hour changes the JVM's default time zone, so the zone in force before the test is kept
     * here for tearDown to put back.
     */
    private val zone = TimeZone.getDefault()
    private val settings get() = app.container.settings
    private val state get() = app.container.autoState

    /**
     * Phone.hour(10) makes it 10:30, inside the hours when a dwell starts a recording; the
     * after-hours and before-07:00 tests move the clock themselves.
     */
    @Before fun setUp() {
        TestSetup.completeSetup()
        Phone.hour(10)
    }

    /**
     * settle runs first so that no sync still holding AutoStart's lock is left behind for the next
     * test.
     */
    @After fun tearDown() {
        Phone.settle()
        TimeZone.setDefault(zone)
    }

    /**
     * Each sync that builds a fence set writes one such line, and a sync with unchanged data
     * writes none, which is how the first test checks that the fences stayed.
     */
    private fun fenceLines() = log().filter { "fences:" in it }

    /** Leaves the fences, comes back to work and stays; returns the decision logged. */
    private fun dwell(): String {
        val seen = log().count { "dwell" in it }
        // The fix at home takes the phone out of the work fence, so the next fix at work is a
        // fresh entry even when an earlier step left the phone there.
        fix(HOME_LAT, HOME_LON)
        fix(WORK_LAT, WORK_LON)
        // 61 s pass while the last fix is at work, so the phone has stayed there long enough for
        // the dwell to be decided.
        Phone.pass(61)
        waitUntil("dwell") { log().count { "dwell" in it } > seen }
        // Callers match the end of this line, such as Start(trackId=…), AtSeven(trackId=…) or
        // Skip(why=…).
        return log().last { "dwell" in it }
    }

    @Test
    fun appStartFencesTracksAndHomeAndBothOffRemovesThem() {
        val work = Phone.track("Work", WORK_LAT, WORK_LON, 1_000)
        settings.setAutoStart(true)
        // Auto-save and its folder are turned on as well, and the expected line then ends with the
        // home fence next to the one track fence.
        settings.setGpxFolder("content://folder/tree/root", "Folder")
        settings.setAutoSave(true)
        state.setHome(AutoRules.LatLon(HOME_LAT, HOME_LON))
        // Building MainActivity is the app start, so the test waits for that start's own sync to
        // log the fence set rather than calling sync itself.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("fences") { fenceLines().isNotEmpty() }
        assertTrue(fenceLines().toString(), fenceLines().single().endsWith("fences: 1 track(s) track:$work r=308 + home"))
        // The night alarm is armed while an option is on; turning both options off below removes
        // it again.
        assertNotNull(Phone.alarm(AutoReceiver.ACTION_NIGHT))
        // Coming home enters the home fence, which schedules the auto-save.
        fix(HOME_LAT, HOME_LON)
        waitUntil("auto-save job") { Phone.pendingJob(40) }
        // The same data again: the fences stay as they are.
        onIo { AutoStart.sync(app) }
        assertEquals(1, fenceLines().size)
        settings.setAutoStart(false)
        settings.setAutoSave(false)
        onIo { AutoStart.sync(app) }
        assertTrue(fenceLines().last().endsWith("fences: none (both options off)"))
        // Turning both options off also clears the stored fence hash.
        assertNull(state.fenceHash)
        assertNull(Phone.alarm(AutoReceiver.ACTION_NIGHT))
    }

    @Test
    fun fencesThatCannotBeAddedPauseAutomaticStartOnce() {
        Phone.track("Work", WORK_LAT, WORK_LON, 1_000)
        settings.setAutoStart(true)
        state.setHome(AutoRules.LatLon(HOME_LAT, HOME_LON))
        // With location off in the shadow LocationManager, adding the fences fails.
        shadowOf(Phone.lm).setLocationEnabled(false)
        onIo { AutoStart.sync(app) }
        // The failure posts the problem notice and marks fences as unavailable in the home state.
        assertEquals("Automatic start is paused", Phone.title(RecordingNotification.ID_AUTO_PROBLEM))
        assertTrue(!state.home.value.fencesAvailable)
        // Failing again says nothing new; once fences can be added, they are.
        RecordingNotification.cancel(app, RecordingNotification.ID_AUTO_PROBLEM)
        onIo { AutoStart.sync(app) }
        assertNull(Phone.notification(RecordingNotification.ID_AUTO_PROBLEM))
        shadowOf(Phone.lm).setLocationEnabled(true)
        onIo { AutoStart.sync(app) }
        assertTrue(state.home.value.fencesAvailable)
        // After the successful add, a fence hash is stored.
        assertNotNull(state.fenceHash)
    }

    @Test
    fun dwellAtWorkStartsTheMostRecentlyUsedTrack() {
        // Both tracks sit at the same place and differ only in last use: 1 000 against 2 000.
        Phone.track("Older", WORK_LAT, WORK_LON, 1_000)
        val newer = Phone.track("Newer", WORK_LAT, WORK_LON, 2_000)
        settings.setAutoStart(true)
        state.setHome(AutoRules.LatLon(HOME_LAT, HOME_LON))
        onIo { AutoStart.sync(app) }
        dwell()
        // The dwell starts the recording asynchronously, so the open session is polled for.
        waitUntil("session") { onIo { repository.openSession() } != null }
        val session = onIo { repository.openSession() }!!
        assertEquals(newer, session.trackId)
        assertEquals(StartReason.AUTO, session.startReason)
    }

    @Test
    fun dwellBeforeSevenArmsSevenWhichLeavingCancelsAndWhichStartsLater() {
        val work = Phone.track("Work", WORK_LAT, WORK_LON, 1_000)
        settings.setAutoStart(true)
        state.setHome(AutoRules.LatLon(HOME_LAT, HOME_LON))
        onIo { AutoStart.sync(app) }
        // At 05:30 local time, a dwell before 07:00 is deferred rather than started.
        Phone.hour(5)
        val line = dwell()
        assertTrue(line, line.endsWith("AtSeven(trackId=$work)"))
        // Deferring both remembers the track in sevenTrack and arms the 07:00 alarm.
        waitUntil("07:00 armed") { state.sevenTrack == work && Phone.alarm(AutoReceiver.ACTION_SEVEN) != null }
        fix(HOME_LAT, HOME_LON)
        // -1 marks that no track waits for 07:00; leaving the work fence clears it and cancels the
        // alarm.
        waitUntil("exit") { state.sevenTrack == -1L }
        assertNull(Phone.alarm(AutoReceiver.ACTION_SEVEN))
        dwell()
        waitUntil("07:00 armed again") { Phone.alarm(AutoReceiver.ACTION_SEVEN) != null }
        // At 07:30 the alarm fires and starts the remembered work track.
        Phone.hour(7)
        Phone.fireAlarm(AutoReceiver.ACTION_SEVEN)
        waitUntil("session") { onIo { repository.openSession() }?.trackId == work }
    }

    @Test
    fun dwellIsSkippedAfterHoursOrWithoutSetupAndOnlyToldInDryRun() {
        val work = Phone.track("Work", WORK_LAT, WORK_LON, 1_000)
        settings.setAutoStart(true)
        state.setHome(AutoRules.LatLon(HOME_LAT, HOME_LON))
        onIo { AutoStart.sync(app) }
        // 18:30 is after 17:00, so the dwell is logged as skipped.
        Phone.hour(18)
        assertTrue(dwell().endsWith("Skip(why=after 17:00)"))
        Phone.hour(10)
        // Without background location, setup counts as incomplete: the dwell is skipped, and the
        // problem notice names the track.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertTrue(dwell().endsWith("Skip(why=setup incomplete)"))
        waitUntil("notice") { Phone.title(RecordingNotification.ID_AUTO_PROBLEM) == "Couldn't start Work" }
        TestSetup.completeSetup()
        // Dry run logs the decision Start as usual and posts its own notice, but no session is
        // opened.
        settings.setAutoDryRun(true)
        assertTrue(dwell().endsWith("Start(trackId=$work)"))
        waitUntil("dry-run notice") { Phone.notification(RecordingNotification.ID_AUTO_DRY_RUN) != null }
        assertNull(onIo { repository.openSession() })
    }

    @Test
    fun tickStopsAnAutomaticRecordingThatDrivesOff() {
        val work = Phone.track("Work", WORK_LAT, WORK_LON, 1_000)
        settings.setAutoStart(true)
        // start returns the new session id; Phone.serviceStarts then hands the platform's service
        // start to a new RecordingService and returns it for later intents.
        val id = onIo { RecordingControl.start(app, work, StartReason.AUTO) }
        val service = Phone.serviceStarts()
        waitUntil("recording") { RecordingService.current != null }
        // The recording's own fixes of the last 100 s, all at 54 km/h.
        val now = System.currentTimeMillis()
        onIo {
            for (i in 0..9) {
                // i = 0 gives now − 100 000 ms and i = 9 gives now − 10 000 ms, so there are ten
                // points 10 s apart, each 0.002° further north; 15 m/s is the 54 km/h above.
                val t = now - 100_000 + i * 10_000L
                repository.insertPoint(Point(sessionId = id, t = t, receivedAt = t, lat = WORK_LAT + i * 0.002, lon = WORK_LON, accuracy = 10f, speed = 15f, provider = "gps"))
            }
        }
        // The tick decides the stop, and the test then waits for the new service start it causes.
        app.sendBroadcast(Intent(app, TickReceiver::class.java))
        waitUntil("stop") { shadowOf(app).peekNextStartedService() != null }
        // The same service instance gets that intent, ends the session and posts the receipt
        // titled with the track's name.
        Phone.serviceStarts(service)
        waitUntil("receipt") { Phone.title(RecordingNotification.ID_AUTO_STOPPED) == "Work" }
        assertEquals(StopReason.AUTO, onIo { repository.session(id) }!!.stopReason)
    }

    @Test
    fun bootClearsTheSevenTrackAndAddsTheFencesAgain() {
        val work = Phone.track("Work", WORK_LAT, WORK_LON, 1_000)
        settings.setAutoStart(true)
        state.setHome(AutoRules.LatLon(HOME_LAT, HOME_LON))
        onIo { AutoStart.sync(app) }
        // sevenTrack is set by hand, as if a 07:00 start were pending when the phone restarted.
        state.sevenTrack = work
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // A second fence line appears though nothing changed, because boot forces the rebuild and
        // marks the line (forced).
        waitUntil("fences again") { fenceLines().size == 2 }
        assertTrue(fenceLines().last().endsWith("(forced)"))
        assertEquals(-1L, state.sevenTrack)
    }

    companion object {
        /**
         * Work and home lie 0.05° of latitude apart, about 5.5 km, so fixes at the two places
         * count as different places.
         */
        const val WORK_LAT = 59.3501
        const val WORK_LON = 18.0701
        const val HOME_LAT = 59.3001
        const val HOME_LON = 18.0001
    }
}
