/*
 * The rules automatic start rests on, case by case: the start decision and its work hours, the
 * fences made from cells and imported areas, home learned from nights, the fence fingerprint, and
 * the stored areas read back.
 */
package se.seltalin.spar.auto

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import se.seltalin.spar.auto.AutoRules.Decision
import se.seltalin.spar.auto.AutoRules.LatLon
import se.seltalin.spar.sync.TraktRules

class AutoRulesTest {
    private val home = LatLon(59.30, 18.00)
    private val work = LatLon(59.35, 18.07)

    /**
     * Defaults give a known home, a position away from it, no open session and a complete setup at
     * 10:00; the map knows ids 1, 2 and 4 only.
     */
    private fun decide(
        at: String = "10:00", ids: List<Long> = listOf(1, 2, 3), enabled: Boolean = true,
        home: LatLon? = this.home, where: LatLon? = work, open: Boolean = false, setup: Boolean = true,
    ) = AutoRules.decide(LocalDateTime.parse("2026-05-04T$at"), ids, mapOf(1L to 10L, 2L to 20L, 4L to 40L), enabled, home, where, open, setup)

    @Test
    fun decideStartsTheNewestKnownTrackInWorkHoursOnly() {
        // Of ids 1, 2 and 3 only 1 and 2 are in the map, and the decision starts 2; a missing
        // position still starts.
        assertEquals(Decision.Start(2), decide())
        assertEquals(Decision.Start(2), decide(where = null))
        assertEquals(Decision.Skip("auto-start is off"), decide(enabled = false))
        assertEquals(Decision.Skip("no known track for 3"), decide(ids = listOf(3)))
        assertEquals(Decision.Skip("home not known yet"), decide(home = null))
        // 0.002 degrees north of home is about 220 m, which counts as at home.
        assertEquals(Decision.Skip("at home"), decide(where = LatLon(59.302, 18.00)))
        assertEquals(Decision.Skip("a session is open"), decide(open = true))
        // At 06:59 with setup incomplete the answer is AtSeven, while at 10:00 the same setup
        // gives a skip, so the hour is judged before setup.
        assertEquals(Decision.AtSeven(2), decide(at = "06:59", setup = false))
        assertEquals(Decision.Start(2), decide(at = "07:00"))
        assertEquals(Decision.Start(2), decide(at = "16:59"))
        // Work hours are 07:00 inclusive to 17:00 exclusive.
        assertEquals(Decision.Skip("after 17:00"), decide(at = "17:00"))
        assertEquals(Decision.Skip("setup incomplete"), decide(setup = false))
    }

    @Test
    fun trackFencesRoundCellsAndAreasKeptClearOfHomeAndNewestFirst() {
        val (row, col) = AutoRules.cellOf(work)
        val (homeRow, homeCol) = AutoRules.cellOf(home)
        // Track 1 has the work cell, the one north of it and home's cell; track 2 has the work
        // cell; track 9 has no entry in the last-used map and gets no fence.
        val cells = listOf(
            AutoRules.Cell(1, row, col), AutoRules.Cell(1, row + 1, col),
            AutoRules.Cell(1, homeRow, homeCol), AutoRules.Cell(2, row, col), AutoRules.Cell(9, row, col),
        )
        val small = AutoRules.Box(18.10, 59.40, 18.11, 59.405)
        val areas = mapOf(
            2L to listOf(small, AutoRules.Box(18.20, 59.40, 18.21, 59.405)),
            3L to listOf(small, AutoRules.Box(17.0, 59.0, 17.5, 59.5), AutoRules.Box(17.99, 59.29, 18.01, 59.31)),
        )
        // Tracks 2 and 3 get fences from their areas, one per kept box, while track 1 gets a
        // single fence from its cells.
        val fences = AutoRules.trackFences(cells, home, mapOf(1L to 1L, 2L to 2L, 3L to 3L), areas)
        assertEquals(listOf("track:1", "track:2:0", "track:2:1", "track:3:0"), fences.map { it.id })
        val one = fences[0]
        // Track 1's fence spans rows row to row+2 and one column, so its centre is at (row+1)
        // cells north and half a cell east; home's cell is left out, else the centre would move.
        assertEquals((row + 1) * AutoRules.CELL_LAT, one.centre.lat, 1e-9)
        assertEquals((col + 0.5) * AutoRules.CELL_LON, one.centre.lon, 1e-9)
        val corner = LatLon((row + 2) * AutoRules.CELL_LAT, (col + 1) * AutoRules.CELL_LON)
        // The radius reaches the box's corner plus MARGIN_M.
        assertEquals(AutoRules.distanceM(one.centre, corner) + AutoRules.MARGIN_M, one.radiusM, 1e-6)
        // A box a few metres wide is raised to MIN_RADIUS_M.
        assertEquals(AutoRules.MIN_RADIUS_M, AutoRules.trackFences(emptyList(), null, mapOf(5L to 1L), mapOf(5L to listOf(AutoRules.Box(18.0, 59.0, 18.0001, 59.0001))))[0].radiusM, 0.0)
        // Over the cap, the tracks used longest ago lose their fences.
        val many = (1L..100L).map { AutoRules.Cell(it, row, col + it * 10) }
        val kept = AutoRules.trackFences(many, null, (1L..100L).associateWith { it })
        assertEquals(AutoRules.MAX_TRACK_FENCES, kept.size)
        assertEquals(null, kept.firstOrNull { it.id == "track:1" })
    }

    @Test
    fun homeIsTheCentreOfThreeOfTheNewestSevenNights() {
        fun night(at: Long, lat: Double) = AutoRules.Night(at, LatLon(lat, 18.0))
        val scattered = (1L..5L).map { night(it, 50.0 + it) }
        val twoHere = listOf(night(10, 59.300), night(11, 59.301))
        // All seven nights are among the newest seven, but only two lie together, so there is no
        // home yet and progress is 2.
        assertNull(AutoRules.learnHome(scattered + twoHere))
        assertEquals(2, AutoRules.homeProgress(scattered + twoHere))
        val learned = AutoRules.learnHome(scattered + twoHere + night(12, 59.302))!!
        // The third night makes three together; the home is their centre, 59.301 north.
        assertEquals(59.301, learned.lat, 1e-9)
        assertEquals(18.0, learned.lon, 1e-9)
        // Three nights here, but older than seven nights elsewhere.
        val later = (20L..26L).map { night(it, 40.0 + it) }
        // Seven later nights elsewhere fill the newest seven, pushing the three home nights out.
        assertNull(AutoRules.learnHome(twoHere + night(12, 59.302) + later))
    }

    @Test
    fun fenceHashFollowsTheSetNotItsOrder() {
        val a = AutoRules.Fence("track:1", work, 300.0)
        val b = AutoRules.homeFence(home)
        // The hash ignores order but changes with a fence's centre or radius.
        assertEquals(AutoRules.fenceHash(listOf(a, b)), AutoRules.fenceHash(listOf(b, a)))
        assertNotEquals(AutoRules.fenceHash(listOf(a, b)), AutoRules.fenceHash(listOf(a.copy(centre = LatLon(59.36, 18.07)), b)))
        assertNotEquals(AutoRules.fenceHash(listOf(a, b)), AutoRules.fenceHash(listOf(a.copy(radiusM = 350.0), b)))
    }

    @Test
    fun storedAreasReadBackAsWrittenWithoutBadRecords() {
        val boxes = listOf(AutoRules.Box(18.1, 59.4, 18.11, 59.405), AutoRules.Box(-1.5, 51.0, -1.4, 51.1))
        // Records that do not parse as a box are dropped, so the decoded list equals the written
        // one; null reads as empty.
        assertEquals(boxes, TraktRules.decode(TraktRules.encode(boxes) + ";1,2,3;x,1,2,3;"))
        assertEquals(emptyList<AutoRules.Box>(), TraktRules.decode(null))
    }
}
