/*
 * The auto-save job as JobScheduler runs it: every unsaved track into the chosen folder, and the
 * failure notice posted while the folder is gone and cleared once saving works.
 */
package se.seltalin.spar.auto

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import se.seltalin.spar.TestSetup
import se.seltalin.spar.TestSetup.app
import se.seltalin.spar.auto.Phone.onIo
import se.seltalin.spar.auto.Phone.repository
import se.seltalin.spar.container
import se.seltalin.spar.record.RecordingNotification
import se.seltalin.spar.stubs.FolderDocumentsProvider

@RunWith(AndroidJUnit4::class)
class AutoSaveJobTest {
    @Test
    fun savesEachUnsavedTrackAndTellsWhileTheFolderIsGone() {
        TestSetup.completeSetup()
        // Each call returns the new track's id, compared below with the unsaved list.
        val work = Phone.track("Work", 59.35, 18.07, 1_000)
        val forest = Phone.track("Forest", 59.40, 18.10, 2_000)
        // The folder is registered and its directory then deleted, so the first save has nowhere
        // to write.
        val folder = FolderDocumentsProvider.register("Folder").apply { dir.delete() }
        app.container.settings.setGpxFolder(folder.tree.toString(), "Folder")
        app.container.settings.setAutoSave(true)
        AutoSaveJob.schedule(app)
        Phone.runJob(40)
        // The notice is titled with the display name given to setGpxFolder.
        assertEquals("Couldn't save to Folder", Phone.title(RecordingNotification.ID_AUTO_SAVE_FAILED))
        // The failed run leaves both tracks unsaved.
        assertEquals(listOf(work, forest), onIo { repository.unsavedTracks() })
        // Once the directory exists again, a second run saves both and removes the notice.
        folder.dir.mkdirs()
        AutoSaveJob.schedule(app)
        Phone.runJob(40)
        assertNull(Phone.notification(RecordingNotification.ID_AUTO_SAVE_FAILED))
        assertEquals(emptyList<Long>(), onIo { repository.unsavedTracks() })
        // Each file is named after its track and holds its points as trkpt elements.
        assertTrue(File(folder.dir, "Work.gpx").readText().contains("<trkpt"))
        assertTrue(File(folder.dir, "Forest.gpx").readText().contains("<trkpt"))
    }
}
