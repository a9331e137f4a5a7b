/*
 * The tick alarm while a session is open: TickReceiver refreshes a running recorder and re-arms,
 * looks again once the service is gone and then alerts "recording lost"; and MainActivity's
 * stalled screen for an open session without a recorder, whose Resume brings the recorder back.
 */
package se.seltalin.spar.record

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import se.seltalin.spar.MainActivity
import se.seltalin.spar.TestSetup
import se.seltalin.spar.container
import se.seltalin.spar.waitForText

@RunWith(AndroidJUnit4::class)
class TickTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = TestSetup.app
    private val host = RecorderHost()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = TestSetup.completeSetup()

    private fun startOn(name: String): Long = runBlocking {
        RecordingControl.start(app, app.container.repository.createTrack(name, System.currentTimeMillis()))
    }

    @Test
    fun ticksRefreshTheRecorderThenAlertOnceItIsGone() {
        startOn("Forest")
        host.runUntil { RecordingService.current != null }
        assertEquals(0, host.tickMissed)
        host.fireTick()
        host.runUntil { host.tickMissed == 0 }

        host.kill()
        host.fireTick()
        host.runUntil { host.tickMissed == 1 }
        host.fireTick()
        host.runUntil { notifications.getNotification(3) != null }
        val lost = notifications.getNotification(3).extras
        assertEquals("Recording stopped", lost.getString(Notification.EXTRA_TITLE))
        assertEquals("Forest: nothing is recording. Open the app to resume or end.", lost.getString(Notification.EXTRA_TEXT))
        assertNull(host.tickMissed)
    }

    @Test
    fun stalledScreenResumesTheOpenSession() {
        val id = startOn("Forest")
        shadowOf(app).clearStartedServices()
        ActivityScenario.launch(MainActivity::class.java)
        // The screen counts a second a tick and calls it stalled on the third without a recorder,
        // counting from when the open session has loaded.
        rule.waitForText("◌ Starting…")
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("Resume").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Resume").performClick()
        host.runUntil { RecordingService.current != null }
        assertEquals(id, runBlocking { app.container.repository.openSession()?.id })
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("● Recording").assertExists()
        host.kill()
    }
}
