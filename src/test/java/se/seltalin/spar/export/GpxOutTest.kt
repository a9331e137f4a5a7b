/*
 * GPX out of the app: Share GPX on the stop summary writes the track's file under the cache's
 * gpx/ folder, offers it through the FileProvider in a chooser and names the chosen app; Save GPX
 * writes it into the folder picked in Settings (a stand-in document provider), over an older file
 * of the same name.
 */
package se.seltalin.spar.export

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import se.seltalin.spar.MainActivity
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container
import se.seltalin.spar.data.Point
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.stubs.FolderDocumentsProvider
import se.seltalin.spar.waitForText

/**
 * Runs the app's GPX export from the UI against a recorded track and compares the bytes written
 * with one expected text. recorded() stores the track, and gpx holds the exact text that both
 * paths must produce. The share test reads the file back through the chooser's content URI and
 * replays the chooser's report of the picked app. The save test picks a folder through Settings,
 * saves from the track's screen and reads the file the provider holds.
 */
@RunWith(AndroidJUnit4::class)
class GpxOutTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = TestSetup.app
    private val repo get() = app.container.repository
    /**
     * A fixed start time keeps the point times in the expected GPX constant: t0 + 1 000 ms and t0
     * + 11 000 ms become 08:00:01.000Z and 08:00:11.000Z.
     */
    private val t0 = Instant.parse("2026-06-01T08:00:00Z").toEpochMilli()

    @Before
    fun setUp() = TestSetup.completeSetup()

    /** A track "Forest" with one ended session of two points; returns the track and session ids. */
    private fun recorded(): Pair<Long, Long> = runBlocking {
        val track = repo.createTrack("Forest", t0)
        val session = repo.startSession(track, t0, null)
        // These values show the formatting: alt 12.5 is written as 12.50, speed 1.5 as 1.50, and
        // lat 59.1 with eight decimals.
        repo.insertPoint(Point(sessionId = session, t = t0 + 1_000, receivedAt = t0 + 1_000, lat = 59.1, lon = 18.2,
            accuracy = 4f, alt = 12.5, speed = 1.5f, provider = "gps"))
        // This point has no altitude or speed, so its trkpt has no ele and no speed extension;
        // accuracy 6.25 becomes 6.3, and bearing 90 becomes course 90.0.
        repo.insertPoint(Point(sessionId = session, t = t0 + 11_000, receivedAt = t0 + 11_000, lat = 59.1001, lon = 18.2,
            accuracy = 6.25f, bearing = 90f, provider = "gps"))
        repo.endSession(session, StopReason.USER, t0 + 12_000)
        track to session
    }

    /**
     * trimIndent drops the blank first and last lines but keeps the empty line before the last, so
     * the expected text ends in one newline after </gpx>.
     */
    private val gpx = """
        <?xml version="1.0" encoding="UTF-8"?>
        <gpx version="1.1" creator="Seltalin Spår" xmlns="http://www.topografix.com/GPX/1/1" xmlns:mm="https://gpx-extensions.example/gpx/1">
        <trk>
        <name>Forest</name>
        <trkseg>
        <trkpt lat="59.10000000" lon="18.20000000"><ele>12.50</ele><time>2026-06-01T08:00:01.000Z</time><extensions><mm:accuracy>4.0</mm:accuracy><mm:speed>1.50</mm:speed></extensions></trkpt>
        <trkpt lat="59.10010000" lon="18.20000000"><time>2026-06-01T08:00:11.000Z</time><extensions><mm:accuracy>6.3</mm:accuracy><mm:course>90.0</mm:course></extensions></trkpt>
        </trkseg>
        </trk>
        </gpx>

    """.trimIndent()

    @Test
    fun shareHandsTheTracksGpxToTheChosenApp() {
        val (_, session) = recorded()
        // An installed package labelled Mail lets the app turn the chosen component back into a
        // name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.mail"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.mail"; nonLocalizedLabel = "Mail" }
        })
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra("stopped_session", session))
        rule.waitForText("Share GPX")
        rule.onNodeWithText("Share GPX").performScrollTo().performClick()
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, and the file travels in its EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://se.seltalin.spar.files/gpx/Forest.gpx", uri.toString())
        // Reading through the content resolver goes through the FileProvider, so this checks the
        // file as served and not just its path.
        assertEquals(gpx, app.contentResolver.openInputStream(uri)!!.reader().readText())

        // The user picks Mail: the chooser reports it, and the app says so once back in front.
        scenario.moveToState(Lifecycle.State.STARTED)
        // The chooser's result sender is how the chosen app is reported; sending it here with
        // Mail's component plays what the system does after a pick.
        chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender::class.java)!!
            .sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                ComponentName("org.example.mail", "org.example.mail.Compose")), null, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("GPX handed to Mail").assertExists()
    }

    @Test
    fun saveWritesTheTracksGpxIntoThePickedFolder() {
        val (track, _) = recorded()
        // register makes a document folder named GPX, with a local directory behind it and a tree
        // URI for the picker.
        val folder = FolderDocumentsProvider.register("GPX")
        // The older file is longer than the new text, so the equality check at the end shows that
        // the save truncated it rather than writing over its start.
        File(folder.dir, "Forest.gpx").writeText(gpx + "<!-- a longer file from an earlier save -->\n")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Settings")
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Save GPX folder").performClick()
        scenario.onActivity {
            val pick = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
            // The picker's result is delivered by hand with the folder's tree URI, as if the user
            // had chosen it.
            shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(folder.tree))
        }
        rule.onNodeWithText("GPX", useUnmergedTree = true).assertExists()
        // The tree URI is stored as the GPX folder setting, and its display name GPX is shown.
        assertEquals(folder.tree.toString(), app.container.settings.values.value.gpxFolder)

        // Back leaves Settings so that Tracks can be opened.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Tracks").performClick()
        rule.onNodeWithText("Forest").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Save GPX").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Save GPX").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Saved to GPX").fetchSemanticsNodes().isNotEmpty() }
        // After the save, the track records how many points went out: both of them.
        assertEquals(2L, runBlocking { repo.track(track)!!.gpxSavedPoints })
        rule.onNodeWithText("✓ Saved to the folder", substring = true).assertExists()
        // Still one file: the save replaced Forest.gpx instead of adding a second name beside it.
        assertEquals(listOf("Forest.gpx"), folder.dir.list()!!.toList())
        assertEquals(gpx, File(folder.dir, "Forest.gpx").readText())
    }
}
