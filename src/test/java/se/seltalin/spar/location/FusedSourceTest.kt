/*
 * A recording with the fused switch on takes its fixes from the fused location provider of the
 * Play services stand-in.
 */
package se.seltalin.spar.location

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import se.seltalin.spar.TestSetup
import se.seltalin.spar.TestSetup.app
import se.seltalin.spar.auto.Phone
import se.seltalin.spar.auto.Phone.onIo
import se.seltalin.spar.auto.Phone.repository
import se.seltalin.spar.container
import se.seltalin.spar.record.RecordingControl
import se.seltalin.spar.record.RecordingService

/**
 * The fused switch is turned on before RecordingControl.start, so the recorder that start brings
 * up already sees it when it picks its location source.
 */
@RunWith(AndroidJUnit4::class)
class FusedSourceTest {
    @Test
    fun recordingWithTheFusedSwitchOnStoresFusedFixes() {
        TestSetup.completeSetup()
        app.container.settings.setFused(true)
        val track = onIo { repository.createTrack("Walk", 1_000) }
        val session = onIo { RecordingControl.start(app, track) }
        // Phone.serviceStarts runs before the wait on RecordingService.current, and both fixes are
        // fed only after that wait has returned.
        Phone.serviceStarts()
        Phone.waitUntil("recording") { RecordingService.current != null }
        Phone.fix(59.35, 18.07, step = 10)
        Phone.fix(59.351, 18.07, step = 10)
        // Points are stored off the test thread, so the test polls until both are there before it
        // reads their providers.
        Phone.waitUntil("points") { onIo { repository.pointsOf(session) }.size == 2 }
        assertEquals(listOf("fused", "fused"), onIo { repository.pointsOf(session) }.map { it.provider })
    }
}
