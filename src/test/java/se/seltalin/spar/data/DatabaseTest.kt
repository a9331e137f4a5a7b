/*
 * The app's database as AppContainer opens it: a version 1 file from an old install migrates to
 * version 6 with its rows kept, and on it Repository holds the session rules.
 */
package se.seltalin.spar.data

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import se.seltalin.spar.AppContainer
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container

@RunWith(AndroidJUnit4::class)
class DatabaseTest {
    private val app = TestSetup.app

    @Test
    fun versionOneFileMigratesToSixAndKeepsItsRows() = runBlocking {
        // The process start's recovery has opened the file; the old install's file takes its place
        // and the next process, a new AppContainer, opens that one.
        app.recovery.await()
        app.container.database.close()
        app.deleteDatabase(AppDatabase.NAME)
        val file = app.getDatabasePath(AppDatabase.NAME)
        BundledSQLiteDriver().open(file.path).use { c ->
            c.execSQL("CREATE TABLE `track` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `last_used_at` INTEGER NOT NULL, `archived` INTEGER NOT NULL DEFAULT 0, `min_lat` REAL, `min_lon` REAL, `max_lat` REAL, `max_lon` REAL)")
            c.execSQL("CREATE TABLE `session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `track_id` INTEGER NOT NULL, `started_at` INTEGER NOT NULL, `ended_at` INTEGER, `boot_count` INTEGER, `stop_reason` TEXT, `point_count` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`track_id`) REFERENCES `track`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
            c.execSQL("CREATE INDEX `index_session_track_id` ON `session` (`track_id`)")
            c.execSQL("CREATE TABLE `point` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` INTEGER NOT NULL, `t` INTEGER NOT NULL, `elapsed_ns` INTEGER, `boot_count` INTEGER, `received_at` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `accuracy` REAL NOT NULL, `alt` REAL, `alt_accuracy` REAL, `speed` REAL, `speed_accuracy` REAL, `bearing` REAL, `bearing_accuracy` REAL, `provider` TEXT NOT NULL, FOREIGN KEY(`session_id`) REFERENCES `session`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
            c.execSQL("CREATE INDEX `index_point_session_id_t` ON `point` (`session_id`, `t`)")
            c.execSQL("CREATE TABLE `upload` (`track_id` INTEGER NOT NULL, `at` INTEGER NOT NULL)")
            c.execSQL("INSERT INTO track VALUES (1, 'Old field', 1000, 2000, 0, 59.0, 18.0, 59.1, 18.1)")
            c.execSQL("INSERT INTO session VALUES (1, 1, 1000, 5000, 3, 'user', 2)")
            c.execSQL("INSERT INTO point (session_id, t, received_at, lat, lon, accuracy, provider) VALUES (1, 2000, 2000, 59.0, 18.0, 5, 'gps'), (1, 3000, 3000, 59.1, 18.1, 7, 'gps')")
            c.execSQL("INSERT INTO upload VALUES (1, 4000)")
            c.execSQL("PRAGMA user_version = 1")
        }

        val repository = AppContainer(app).repository
        val track = repository.allTracks().single()
        assertEquals("Old field", track.name)
        assertNull(track.gpxSavedAt)
        assertNull(track.traktId)
        val session = repository.sessionsOf(1).single()
        assertEquals(StopReason.USER, session.stopReason)
        assertNull(session.startReason)
        assertEquals(2, repository.pointsOf(session.id).size)
        // The columns the migrations added are in use: the track counts as not yet saved as GPX.
        assertEquals(listOf(1L), repository.unsavedTracks())
        repository.setGpxSaved(1, 6000, 2)
        assertEquals(emptyList<Long>(), repository.unsavedTracks())
    }

    @Test
    fun repositoryHoldsTheSessionRulesOnAFreshFile() = runBlocking {
        val repository = app.container.repository
        val track = repository.createTrack("Field", 1_000)
        val id = repository.startSession(track, 1_000, bootCount = 3)
        // One session open at a time.
        assertThrows(RefusedException::class.java) { runBlocking { repository.startSession(track, 2_000, 3) } }
        assertNotNull(repository.insertPoint(point(id, 1_500)))
        assertTrue(repository.endSession(id, StopReason.CRASH, 9_000))
        // A second end changes nothing, and no point joins an ended session.
        assertFalse(repository.endSession(id, StopReason.USER, 10_000))
        assertNull(repository.insertPoint(point(id, 9_500)))
        val ended = repository.session(id)!!
        // A crash ends at the last point, the first end stands.
        assertEquals(1_500L, ended.endedAt)
        assertEquals(StopReason.CRASH, ended.stopReason)
        assertEquals(1, ended.pointCount)
    }

    private fun point(session: Long, t: Long) =
        Point(sessionId = session, t = t, receivedAt = t, lat = 59.3, lon = 18.0, accuracy = 4f, provider = "gps")
}
