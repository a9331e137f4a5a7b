/*
 * From platform locations to the shown fix state: which locations FixMapper lets through and what
 * it keeps of them, the satellite counts, and the state by age and accuracy.
 */
package se.seltalin.spar.location

import android.location.Location
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import se.seltalin.spar.TestSetup
import se.seltalin.spar.location.FixState.Kind

@RunWith(AndroidJUnit4::class)
class LocationRulesTest {
    @Test
    fun mapperDropsRepeatsAndFixesWithoutAccuracyAndKeepsWhatIsReported() {
        // The mapper hands every fix it lets through to this callback, so the list holds exactly
        // what passed, in order.
        val fixes = mutableListOf<Fix>()
        val mapper = FixMapper(TestSetup.app, fixes::add)
        // Every location has the same wall time of 1,000; only the elapsed nanoseconds and the
        // accuracy vary, and a null accuracy leaves the Location with none set at all.
        fun location(elapsedNs: Long, accuracy: Float?) = Location("gps").apply {
            latitude = 59.5; longitude = 18.25; time = 1_000; this.elapsedRealtimeNanos = elapsedNs
            accuracy?.let { this.accuracy = it }
        }
        mapper.deliver(location(100, 5f).apply { altitude = 0.0; speed = 2.5f; bearing = 90f; verticalAccuracyMeters = 3f })
        // An equal elapsed time (100) is a repeat and is dropped, and so is the older 90 on the
        // next line.
        mapper.deliver(location(100, 5f))
        mapper.deliver(location(90, 5f))
        // No accuracy, so this one is dropped even though its elapsed time of 200 is newer.
        mapper.deliver(location(200, null))
        mapper.deliver(location(300, 7f))
        assertEquals(listOf(100L, 300L), fixes.map { it.elapsedNs })
        val first = fixes[0]
        // An altitude of 0.0 that was set is kept as 0.0 and not taken for a missing one.
        assertEquals(listOf(59.5, 18.25, 0.0), listOf(first.lat, first.lon, first.alt))
        assertEquals(listOf(5f, 3f, 2.5f, 90f), listOf(first.accuracy, first.altAccuracy, first.speed, first.bearing))
        // The location at 300 set no altitude, speed, bearing or vertical accuracy, so all four
        // come out null rather than zero.
        assertEquals(listOf(null, null, null, null), fixes[1].run { listOf(alt, altAccuracy, speed, bearing) })
        assertEquals("gps", first.provider)
    }

    @Test
    fun satellitesCountEachOnceAndUsedIfAnyEntryWas() {
        // Of the four entries, the first two share both values and so count as one satellite,
        // which is used because one of the two is marked used; the pairs (1,5), (3,5) and (1,-1)
        // make three in view.
        val counted = Satellites.count(intArrayOf(1, 1, 3, 1), intArrayOf(5, 5, 5, -1), booleanArrayOf(false, true, false, false))
        assertEquals(Satellites(used = 1, inView = 3), counted)
    }

    @Test
    fun stateByLocationSwitchAgeAndAccuracy() {
        // One second in nanoseconds. Every fix here sits at elapsed 0, so the time passed to
        // derive is also the fix's age.
        val s = 1_000_000_000L
        fun fix(accuracy: Float) = Fix(t = 0, elapsedNs = 0, bootCount = null, receivedAt = 0, lat = 0.0, lon = 0.0,
            accuracy = accuracy, provider = "gps")
        fun kind(fix: Fix?, ageS: Long, on: Boolean = true) = FixState.derive(on, fix, null, ageS * s).kind
        assertEquals(Kind.LOCATION_OFF, kind(fix(5f), 1, on = false))
        // With the switch off, no accuracy is shown either, even for a fresh 5 m fix.
        assertNull(FixState.derive(false, fix(5f), null, 0).accuracy)
        assertEquals(Kind.SEARCHING, kind(null, 1))
        // 30 m at 5 s is still READY, while 31 m, or an age of 6 s, makes it POOR.
        assertEquals(listOf(Kind.READY, Kind.POOR, Kind.POOR), listOf(kind(fix(30f), 5), kind(fix(31f), 1), kind(fix(5f), 6)))
        // A fix stays POOR through 120 s and is LOST from 121 s.
        assertEquals(listOf(Kind.POOR, Kind.LOST), listOf(kind(fix(5f), 120), kind(fix(5f), 121)))
        // This fix is newer than the given time (10 s against 1 s); its age is clamped to 0
        // instead of going negative.
        assertEquals(0L, FixState.derive(true, fix(5f).copy(elapsedNs = 10 * s), null, s).lastFixAgeMs)
    }
}
