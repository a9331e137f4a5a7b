/*
 * The upload job against the stand-in servers, started as the platform starts a scheduled job:
 * deletes and uploads, the trakt sync it begins with, and how it meets refused tokens and limits.
 */
package se.seltalin.spar.sync

import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import se.seltalin.spar.TestSetup
import se.seltalin.spar.auto.AutoLog
import se.seltalin.spar.container
import se.seltalin.spar.record.RecordingNotification
import se.seltalin.spar.stubs.StandIns
import se.seltalin.spar.sync.SyncKit.anna
import se.seltalin.spar.sync.SyncKit.await
import se.seltalin.spar.sync.SyncKit.recordTrack
import se.seltalin.spar.sync.SyncKit.runScheduledJob

@RunWith(AndroidJUnit4::class)
class UploadJobTest {
    private val app get() = TestSetup.app
    private val repository get() = app.container.repository
    private val auth get() = app.container.idAuth

    @Before fun start() { StandIns.start(); TestSetup.completeSetup(); SyncKit.signIn() }
    @After fun stop() = StandIns.stop()

    @Test
    fun theJobSendsTheDeleteThenEachUnuploadedTrackAsGpx() {
        val north = recordTrack("Norra skiftet", 3)
        val south = recordTrack("Södra skiftet", 2)
        val old = recordTrack("Gammalt", 1)
        StandIns.tracks.gpx[old] = "<gpx/>"
        runBlocking { repository.deleteTrack(old) }
        auth.addPendingDelete(old)

        assertFalse(runScheduledJob())
        assertEquals(setOf(north, south), StandIns.tracks.gpx.keys)
        assertTrue(StandIns.tracks.gpx[north]!!.contains("<name>Norra skiftet</name>"))
        assertEquals(3, StandIns.tracks.gpx[north]!!.split("<trkpt ").size - 1)
        assertEquals(emptyList<Long>(), runBlocking { repository.unuploadedTracks() })
        assertEquals(emptySet<Long>(), auth.getPendingDeletes())
        assertTrue(auth.state.value.lastOkAt != null)
    }

    @Test
    fun trakterBecomeTracksFollowTheirAreasAndAreArchivedWhenGone() {
        app.container.settings.setAutoStart(true)
        StandIns.tracks.trakter = trakter(
            """{"id":"T1","title":"Ekbacken","area":{"type":"Polygon","coordinates":[[[18.0,59.0],[18.1,59.0],[18.1,59.05],[18.0,59.0]]]}}""",
            """{"id":"T2","title":"Mossen","area":{"type":"MultiPolygon","coordinates":[[[[17.0,60.0],[17.2,60.1],[17.0,60.1]]],[[[17.5,60.5],[17.6,60.6],[17.5,60.6]]]]}}""",
        )
        assertFalse(runScheduledJob())
        assertEquals(
            listOf(
                "Ekbacken T1 18.000000,59.000000,18.100000,59.050000 false",
                "Mossen T2 17.000000,60.000000,17.200000,60.100000;17.500000,60.500000,17.600000,60.600000 false",
            ),
            tracks(),
        )
        await("fences resynced") { AutoLog.read(app).any { "fences:" in it } }

        // T1 moves, T2 is no longer served.
        StandIns.tracks.trakter = trakter(
            """{"id":"T1","title":"Ekbacken","area":{"type":"Polygon","coordinates":[[[18.2,59.1],[18.3,59.2],[18.2,59.2]]]}}""",
        )
        assertFalse(runScheduledJob())
        val moved = listOf("Ekbacken T1 18.200000,59.100000,18.300000,59.200000 false", "Mossen null null true")
        assertEquals(moved, tracks())

        // Unchanged since: the ETag kept brings a 304 and nothing changes.
        assertFalse(runScheduledJob())
        assertEquals("GET /api/trakter 304", StandIns.log.last { "trakter" in it })
        assertEquals(moved, tracks())
    }

    @Test
    fun aStaleTokenIsRenewedOnceALimitWaitsAndARefusedSessionAsksForSignIn() {
        recordTrack("Ekbacken", 2)
        // A delete of a track the server never had counts as done.
        auth.addPendingDelete(99)
        assertFalse(runScheduledJob())
        assertEquals(emptySet<Long>(), auth.getPendingDeletes())
        assertNull(auth.state.value.lastError)

        // The service rotated its keys: the upload is refused once, the token renewed, sent again.
        val mossen = recordTrack("Mossen", 2)
        StandIns.signIn.rotateKeys()
        assertFalse(runScheduledJob())
        assertEquals(
            listOf("PUT /api/tracks/$mossen.gpx 401", "POST /oauth/token 200", "PUT /api/tracks/$mossen.gpx 201"),
            StandIns.log.takeLast(3),
        )

        // Over the server's limit: the job asks to run again later, the track stays unuploaded.
        val third = recordTrack("Tredje", 1)
        StandIns.tracks.perMinute = 0
        assertTrue(runScheduledJob())
        assertEquals(listOf(third), runBlocking { repository.unuploadedTracks() })
        StandIns.tracks.perMinute = null

        // The account ended the app's session: renewing is refused, the user is asked to sign in.
        StandIns.signIn.endSessions(anna.sub)
        assertFalse(runScheduledJob())
        assertTrue(auth.state.value.needsSignIn)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(RecordingNotification.ID_SIGN_IN)
        assertEquals("Sign in again to sync with Fältkarta", shadowOf(notice).contentTitle)
    }

    private fun trakter(vararg items: String) = """{"trakter":[${items.joinToString(",")}]}"""

    private fun tracks() = runBlocking { repository.allTracks() }
        .map { "${it.name} ${it.traktId} ${it.traktArea} ${it.archived}" }
}
