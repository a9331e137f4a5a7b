/*
 * Session recovery at process start: a session still open from before a reboot ends as REBOOT at
 * its last point, and the receipt's tap opens MainActivity on that session's stop summary.
 */
package se.seltalin.spar.record

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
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
import se.seltalin.spar.waitForText
import se.seltalin.spar.data.StopReason

@RunWith(AndroidJUnit4::class)
class RecoveryTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = TestSetup.app
    private val repo get() = app.container.repository
    private val host = RecorderHost()

    @Before
    fun setUp() = TestSetup.completeSetup()

    @Test
    fun aSessionOpenAcrossARebootEndsAsRebootAndItsReceiptOpensTheSummary() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 4)
        val id = runBlocking { RecordingControl.start(app, repo.createTrack("Forest", 0)) }
        host.runUntil { RecordingService.current != null }
        host.fix(59.0, 18.0, 5f)
        host.fix(59.001, 18.0, 5f)
        host.runUntil { runBlocking { repo.session(id)!!.pointCount } == 2 }
        val lastT = runBlocking { repo.lastPoint(id)!!.t }

        // The phone restarts: the recorder is gone, the boot count moves on, the process starts.
        host.kill()
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 5)
        app.onCreate()
        assertEquals(RecoveryRules.Action.END_REBOOTED, runBlocking { app.recovery.await() })
        val ended = runBlocking { repo.session(id)!! }
        assertEquals(StopReason.REBOOT to lastT, ended.stopReason to ended.endedAt)
        val receipt = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)
        val until = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(lastT).atZone(ZoneId.systemDefault()))
        assertEquals("Forest: the phone restarted. Recorded until $until.", receipt.extras.getString(Notification.EXTRA_TEXT))

        ActivityScenario.launch<MainActivity>(Intent(shadowOf(receipt.contentIntent).savedIntent))
        // The summary fills in once the stored session has loaded.
        rule.waitForText("○ Phone restarted")
        rule.onNodeWithText("2 points", substring = true).assertExists()
    }
}
