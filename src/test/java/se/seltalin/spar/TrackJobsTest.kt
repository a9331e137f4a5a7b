/*
 * Tracks from MainActivity: create one on the main screen, and rename, archive or delete one from
 * its detail screen, opened from the tracks screen.
 */
package se.seltalin.spar

import android.app.job.JobScheduler
import android.content.Context
import android.view.HapticFeedbackConstants
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import se.seltalin.spar.record.RecordingControl
import se.seltalin.spar.sync.UploadJob

@RunWith(AndroidJUnit4::class)
class TrackJobsTest {
    @get:Rule(order = 0) val phone = PhoneRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = TestSetup.app
    private val repo get() = app.container.repository
    /**
     * The app's JobScheduler, read to see whether an upload job is pending.
     */
    private val jobs get() = app.getSystemService(JobScheduler::class.java)

    /** A phone an account signed in on before, with no upload queued yet. */
    private fun signedIn() {
        runBlocking { app.recovered() }
        app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit()
            .putString("refresh_token", "r1").putString("last_sub", "u1").commit()
        // Cancelling last drops any job queued while the phone was being set up, so only a job the
        // screen action queues can satisfy uploadQueued.
        jobs.cancelAll()
    }

    /**
     * True when any pending job's service component is UploadJob, matched by class name.
     */
    private fun uploadQueued() =
        jobs.allPendingJobs.any { it.service.className == UploadJob::class.java.name }

    /** Opens [name]'s detail through the tracks screen and picks [item] from its menu. */
    private fun fromDetailMenu(name: String, item: String) {
        // Waits for the track on the main screen, goes to Tracks, opens the track, and waits for
        // the Sessions heading so the detail has loaded before its overflow menu is opened.
        rule.waitForText(name)
        rule.onNodeWithText("Tracks").performClick()
        rule.onNodeWithText(name).performClick()
        rule.waitForText("Sessions")
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Requiring a click action picks the dialog's button and not a title or menu item with the
     * same words, as with Delete track below.
     */
    private fun button(label: String) = rule.onNode(hasText(label) and hasClickAction())

    @Test
    fun newTrackIsCreatedAndSelected() {
        // The store starts with no track, so the main screen shows this hint.
        rule.waitForText("Create a track first")
        rule.onNodeWithText("New track").performClick()
        // The dialog offers the default name, taken as it is.
        val name = "Track ${LocalDate.now()}"
        button("Create track").performClick()
        // Listed and selected: the hint under Start names it too.
        rule.waitFor { rule.texts().count { it == name } == 2 }
        val track = runBlocking { repo.trackByName(name) }!!
        // The stored createdAt lies within a minute of now, so the dialog stamps the time of
        // creation.
        assertTrue(System.currentTimeMillis() - track.createdAt < 60_000)
    }

    @Test
    fun renameStoresTheNameAndQueuesAnUpload() {
        val id = runBlocking { repo.createTrack("North field", 0) }
        signedIn()
        fromDetailMenu("North field", "Rename")
        // The rename dialog has one text field, found by its set-text action.
        rule.onNode(hasSetTextAction()).performTextReplacement("Hill")
        button("Rename").performClick()
        rule.waitForText("Hill")
        assertEquals("Hill", runBlocking { repo.track(id) }!!.name)
        // Waited for, as the job is queued after the rename reaches the store.
        rule.waitFor { uploadQueued() }
    }

    @Test
    fun archiveHidesTheTrackFromTheMainScreen() {
        val id = runBlocking { repo.createTrack("North field", 0) }
        fromDetailMenu("North field", "Archive")
        rule.waitForText("Archived")
        assertTrue(runBlocking { repo.track(id) }!!.archived)
        // The first back leaves the detail for the tracks screen, where the archived track is
        // listed under its own heading.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("Tracks", "Archived", "North field"), rule.texts().take(3))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // The second back reaches the main screen, which shows the no-track hint again because its
        // only track is archived.
        rule.waitForText("Create a track first")
        assertTrue("North field" !in rule.texts())
    }

    @Test
    fun deleteIsRefusedWhileRecordingElseRemovesTheTrack() {
        val recorded = runBlocking { repo.createTrack("North field", 0) }
        val idle = runBlocking { repo.createTrack("South field", 0) }
        signedIn()
        // Recording starts on North field only, so deleting it must be refused while South field
        // can go.
        runBlocking { RecordingControl.start(app, recorded) }
        phone.runNextService(rule)
        rule.waitForText("● Recording")
        fromDetailMenu("North field", "Delete track")
        button("Delete track").performClick()
        rule.waitForText("Stop the recording first")
        assertEquals(HapticFeedbackConstants.REJECT, lastHaptic(rule.activity.window.decorView))
        // The refused delete leaves the track in the store.
        assertTrue(runBlocking { repo.track(recorded) } != null)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("South field").performClick()
        rule.waitForText("Sessions")
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Delete track").performClick()
        button("Delete track").performClick()
        // Back on the tracks screen, which lists only the recorded track now.
        rule.waitFor { rule.texts().let { it.getOrNull(0) == "Tracks" && "North field" in it && "South field" !in it } }
        assertEquals(null, runBlocking { repo.track(idle) })
        // The deleted id is kept as a pending delete for sync, and an upload is queued to send it.
        assertEquals(setOf(idle), app.container.idAuth.getPendingDeletes())
        assertTrue(uploadQueued())
    }
}
