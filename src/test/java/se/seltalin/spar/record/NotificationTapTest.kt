/*
 * Taps on the app's notifications as the platform delivers them to MainActivity: the stopped
 * receipt opens the stop summary, a failed automatic save the settings, and the sign-in request
 * the account screen, the later two reaching the activity already open.
 */
package se.seltalin.spar.record

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.seltalin.spar.MainActivity
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container
import se.seltalin.spar.data.StopReason

@RunWith(AndroidJUnit4::class)
class NotificationTapTest {
    /**
     * The rule launches no activity itself; each test builds MainActivity through Robolectric, and
     * the rule finds that activity's Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = TestSetup.app

    @Before
    fun setUp() = TestSetup.completeSetup()

    /**
     * Reads the posted notification's content PendingIntent and returns a copy of the Intent it
     * would deliver. A notification that was never posted makes getNotification return null, which
     * fails the test here.
     */
    private fun tap(id: Int): Intent = Intent(shadowOf(
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id).contentIntent).savedIntent)

    @Test
    fun tapsOpenTheSummaryTheSettingsAndTheAccountScreen() {
        val repo = app.container.repository
        val session = runBlocking {
            // The session really ends, 60 s after it started, so the stopped receipt points at a
            // stored, ended session that the summary can load.
            repo.startSession(repo.createTrack("Forest", 0), 1_000, null).also { repo.endSession(it, StopReason.USER, 61_000) }
        }
        RecordingNotification.postStopped(app, "Forest", session, 60_000, 0)
        RecordingNotification.postAutoSaveFailed(app, "GPX")
        // All three are posted under their own ids before any tap, so each one is still there to
        // be read when tapped.
        RecordingNotification.postSignInNeeded(app)

        // Only the first tap starts the activity. The summary text shows up after its session
        // loads, so the next line polls for up to 5 s.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap(RecordingNotification.ID_STOPPED)).setup()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("■ Stopped", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // newIntent hands the tap to the activity that is already open, which is how the platform
        // delivers a tap while that activity is running.
        activity.newIntent(tap(RecordingNotification.ID_AUTO_SAVE_FAILED))
        rule.onNodeWithText("Save GPX folder", useUnmergedTree = true).assertExists()
        activity.newIntent(tap(RecordingNotification.ID_SIGN_IN))
        rule.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun eachStoppedReceiptStillShowingOpensItsOwnSession() {
        RecordingNotification.postStopped(app, "Forest", 1, 60_000, 0)
        // The reboot receipt is posted under ID_RECORDING_LOST, which is why that id appears in
        // the list below.
        RecordingNotification.postRebootStopped(app, "Lake", 2, 61_000)
        RecordingNotification.postAutoStopped(app, "Road", 3, 60_000, 0)
        val ids = listOf(RecordingNotification.ID_STOPPED, RecordingNotification.ID_RECORDING_LOST, RecordingNotification.ID_AUTO_STOPPED)
        // Each receipt's intent carries its own session under "stopped_session". The default of 0
        // would show up if that extra were missing.
        assertEquals(listOf(1L, 2L, 3L), ids.map { tap(it).getLongExtra("stopped_session", 0) })
    }
}
