/*
 * Recording from MainActivity: a start from the main screen, the stop with its summary (also of a
 * stop made outside the screen), a start refused while the stop has not landed, and ending a
 * recording that stalled.
 */
package se.seltalin.spar

import android.content.Intent
import android.view.HapticFeedbackConstants
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import se.seltalin.spar.data.Point
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.record.RecordingControl
import se.seltalin.spar.record.RecordingService
import se.seltalin.spar.ui.UiText

@RunWith(AndroidJUnit4::class)
class RecordingJobsTest {
    @get:Rule(order = 0) val phone = PhoneRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val repo get() = TestSetup.app.container.repository

    @Test
    fun startOnTheSelectedTrackRecordsIt() {
        val track = runBlocking { repo.createTrack("North field", System.currentTimeMillis()) }
        rule.waitForText("North field")
        rule.onNodeWithText("▶ Start").performClick()
        phone.runNextService(rule)
        rule.waitForText("● Recording")
        assertEquals(track, runBlocking { repo.openSession() }!!.trackId)
        assertEquals(HapticFeedbackConstants.CONFIRM, lastHaptic(rule.activity.window.decorView))
    }

    /** Opens a session on a new track as the start does, and runs the service on it. */
    private fun recording(name: String): Long {
        val track = runBlocking { repo.createTrack(name, System.currentTimeMillis()) }
        runBlocking { RecordingControl.start(TestSetup.app, track) }
        phone.runNextService(rule)
        rule.waitForText("● Recording")
        return track
    }

    /** The two taps of the recording screen's stop; the second must come 300 ms after the first. */
    private fun stopFromScreen() {
        rule.onNodeWithText("■ Stop").performClick()
        ShadowSystemClock.advanceBy(Duration.ofMillis(400))
        rule.onNodeWithText("■ Stop now").performClick()
    }

    @Test
    fun stopShowsTheSummaryAtOnceAndStopsQuietly() {
        recording("South field")
        val id = runBlocking { repo.openSession() }!!.id
        stopFromScreen()
        rule.waitForText("■ Stopped")
        // The summary stands before the service has ended the session.
        assertEquals(null, runBlocking { repo.session(id) }!!.endedAt)
        val stop = phone.runNextService(rule)
        assertTrue(stop.getBooleanExtra(RecordingService.EXTRA_QUIET, false))
        rule.waitFor { runBlocking { repo.session(id) }!!.endedAt != null }
        assertEquals(StopReason.USER, runBlocking { repo.session(id) }!!.stopReason)
    }

    @Test
    fun aRecordingStoppedOutsideTheScreenShowsItsSummaryOnceClosed() {
        recording("Lake field")
        // The notification's Stop goes to the service; the screen learns of it from the store.
        phone.runService(Intent(TestSetup.app, RecordingService::class.java).setAction(RecordingService.ACTION_STOP))
        rule.waitForText("■ Stopped")
        assertEquals(null, runBlocking { repo.openSession() })
        rule.onNodeWithText("Done").performClick()
        rule.waitForText("▶ Start")
    }

    @Test
    fun startAgainBeforeTheStopLandsIsRefusedAndTold() {
        recording("East field")
        stopFromScreen()
        rule.waitForText("Start again")
        rule.onNodeWithText("Start again").performScrollTo().performClick()
        rule.waitForText("Stop the recording first")
        assertEquals(HapticFeedbackConstants.REJECT, lastHaptic(rule.activity.window.decorView))
    }

    @Test
    fun endSessionEndsAStalledRecordingButNotOneRunningAgain() {
        val track = runBlocking { repo.createTrack("West field", 0) }
        val t = System.currentTimeMillis() - 600_000
        val id = runBlocking {
            val id = repo.startSession(track, t - 60_000, RecordingService.bootCount(TestSetup.app))
            repo.insertPoint(Point(sessionId = id, t = t, receivedAt = t, lat = 59.3, lon = 18.0, accuracy = 4f, provider = "gps"))
            id
        }
        rule.mainClock.advanceTimeBy(4_000)
        // The stalled line tells the time of the last point, not of the start.
        rule.waitForText("West field · nothing since ${UiText.clock(t)}")
        // The platform brings the recorder back before the screen has seen it (the clock held, so
        // no tick shows it): the end is refused.
        rule.mainClock.autoAdvance = false
        phone.runService(null)
        rule.waitFor { RecordingService.current != null }
        rule.onNodeWithText("End session").performClick()
        rule.mainClock.autoAdvance = true
        rule.waitForText("It is recording again")
        assertEquals(HapticFeedbackConstants.REJECT, lastHaptic(rule.activity.window.decorView))
        assertEquals(null, runBlocking { repo.session(id) }!!.endedAt)
        phone.killService()
        rule.mainClock.advanceTimeBy(4_000)
        rule.onNodeWithText("End session").performClick()
        rule.waitForText("○ Ended after a crash")
        assertEquals(StopReason.CRASH, runBlocking { repo.session(id) }!!.stopReason)
    }
}
