/*
 * The numbers of a session and the shape of its GPX: gaps, the median and worst accuracy, the
 * distance through half-minute means, and GPX paging past a full page, several sessions and a
 * name that needs escaping.
 */
package se.seltalin.spar.export

import java.io.StringWriter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import se.seltalin.spar.data.Point
import se.seltalin.spar.data.Session

class StatsAndGpxTest {
    private fun point(id: Long, t: Long, lat: Double = 59.0, accuracy: Float = 5f, session: Long = 1) =
        Point(id = id, sessionId = session, t = t, receivedAt = t, lat = lat, lon = 18.0, accuracy = accuracy, provider = "gps")

    @Test
    fun statsCountGapsMedianAndDistanceThroughWindowMeans() {
        // Two fixes in the first half minute (mean 59.0005), one 3 min later at 59.0015.
        val points = sequenceOf(
            point(1, 130_000, 59.0, 3f), point(2, 140_000, 59.001, 10f), point(3, 320_000, 59.0015, 8f), point(4, 300_000, 59.0015, 5f))
        val stats = SessionStats.of(startedAt = 0, endedAt = 520_000, points = points)
        assertEquals(520_000L, stats.durationMs)
        assertEquals(4, stats.points)
        assertEquals(6.5f, stats.medianAccuracy)
        assertEquals(10f, stats.worstAccuracy)
        // From the start to the first fix (130 s), from the second to the third (180 s) and from
        // the third to the stop (200 s); the out-of-order fourth makes none.
        assertEquals(3, stats.gaps)
        assertEquals(200_000L, stats.longestGapMs)
        assertEquals(haversineM(59.0005, 18.0, 59.0015, 18.0), stats.distanceM, 0.01)
        assertEquals(SessionStats(120_000, 0, null, null, 0, 120_000, 0.0), SessionStats.of(0, 120_000, emptySequence()))
        assertEquals(listOf("412 m", "18.2 km"), listOf(412.4, 18_249.0).map(::distanceText))
    }

    @Test
    fun gpxPagesEverySessionToItsEndAndEscapesTheName() = runBlocking {
        val sessions = listOf(Session(id = 1, trackId = 1, startedAt = 0), Session(id = 2, trackId = 1, startedAt = 0))
        val stored = (1L..1001L).map { point(it, it * 1000) } + point(1002, 2_000_000, session = 2)
        val out = StringWriter()
        val wrote = GpxWriter.write(out, "A & <B>", sessions) { session, after, limit ->
            stored.filter { it.sessionId == session && it.id > after }.take(limit)
        }
        assertEquals(1002L, wrote)
        val gpx = out.toString()
        assertTrue(gpx.contains("<name>A &amp; &lt;B&gt;</name>"))
        assertEquals(2, gpx.split("<trkseg>").size - 1)
        assertEquals(1002, gpx.split("<trkpt ").size - 1)
        assertTrue(gpx.endsWith("</trkseg>\n</trk>\n</gpx>\n"))
        assertEquals("a_b_c.gpx", GpxWriter.shareFileName("a:b/c"))
    }
}
