/*
 * The update check the app runs at start, against the stand-in track server's latest.json.
 */
package se.seltalin.spar.sync

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import se.seltalin.spar.MainActivity
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container
import se.seltalin.spar.stubs.StandIns

@RunWith(AndroidJUnit4::class)
class UpdateCheckTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        // Served before the app starts, since the check runs as it starts.
        @BeforeClass @JvmStatic fun serve() {
            StandIns.start()
            // versionCode 88 is expected to count as newer than the running app; the 87 set later
            // is expected not to.
            StandIns.tracks.latest = """{"versionCode":88,"versionName":"0.1.88"}"""
        }

        @AfterClass @JvmStatic fun stop() = StandIns.stop()
    }

    private fun asked() = StandIns.log.count { it.startsWith("GET /latest.json") }

    @Test
    fun aNewerVersionFoundAtStartShowsInSettingsAndIsAskedOncePerInterval() {
        val app = TestSetup.app
        // Counts only after app.recovery has completed; by then at least one ask must have been
        // made.
        runBlocking { app.recovery.await() }
        val atStart = asked()
        assertTrue(atStart >= 1)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true)).use {
            compose.onNodeWithText("New version 0.1.88: tap to download", useUnmergedTree = true).assertExists()
        }

        val check = app.container.updateCheck
        StandIns.tracks.latest = """{"versionCode":87,"versionName":"0.1.87"}"""
        // Run again at once, the check asks nothing, because the interval since the last ask has
        // not passed.
        runBlocking { check.run() }
        assertEquals(atStart, asked())
        // A day later it asks again, and the version running now is no update.
        runBlocking { check.run(System.currentTimeMillis() + UpdateCheck.EVERY_MS) }
        // A now value moved by EVERY_MS brings exactly one more request. 87 is not newer, so newer
        // is cleared rather than keeping 0.1.88.
        assertEquals(atStart + 1, asked())
        assertNull(check.newer.value)
    }
}
