/*
 * The recorder's decisions at their edges: tick and recovery choices, the forgot-to-stop signs
 * and repeat gap, and the notification wording by age and count.
 */
package se.seltalin.spar.record

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import se.seltalin.spar.record.ForgotStopRules.Fix
import se.seltalin.spar.record.ForgotStopRules.Sign

class RecordRulesTest {
    @Test
    fun tickAndRecoveryLeaveALiveOrUnprovenSessionAlone() {
        // With no open session the tick does nothing, however many looks it has missed.
        assertEquals(TickRules.Action.Idle, TickRules.decide(sessionOpen = false, serviceRunning = false, missed = 1))
        // An open session with a running service is only refreshed; a missed count of 5 does not
        // change that.
        assertEquals(TickRules.Action.Refresh, TickRules.decide(sessionOpen = true, serviceRunning = true, missed = 5))
        // Recovery does nothing when the second argument is null, when it equals the third, or
        // when the first is false.
        assertEquals(RecoveryRules.Action.NONE, RecoveryRules.decide(true, null, 5))
        assertEquals(RecoveryRules.Action.NONE, RecoveryRules.decide(true, 5, 5))
        assertEquals(RecoveryRules.Action.NONE, RecoveryRules.decide(false, null, 5))
    }

    @Test
    fun forgotStopSignsAndRepeatGap() {
        // Now is 100 minutes in ms, so every fix time and start time below stays positive.
        val now = 100 * 60_000L
        // A fix at 5 m accuracy and 10 m/s, agoS seconds before now.
        fun fast(agoS: Long) = Fix(now - agoS * 1000, 5f, 10f)
        fun signs(started: Long, vararg fixes: Fix) = ForgotStopRules.signs(started, fixes.toList(), now)
        val young = now - 5 * 60_000L
        // Fixes 30, 60 and 100 s old span 70 s, and the newest is fresh, so this counts as
        // driving; a start only 5 minutes back is too young to count as indoors.
        assertEquals(setOf(Sign.DRIVING), signs(young, fast(30), fast(60), fast(100)))
        // A span of exactly a minute, a stale streak, and a slow newest fix are no driving.
        assertEquals(emptySet<Sign>(), signs(young, fast(30), fast(90)))
        assertEquals(emptySet<Sign>(), signs(young, fast(130), fast(200)))
        assertEquals(emptySet<Sign>(), signs(young, Fix(now - 10_000, 5f, null), fast(30), fast(100)))
        // Indoors: 20 minutes in without a fix of 50 m or better.
        val old = now - 20 * 60_000L
        assertEquals(setOf(Sign.INDOORS), signs(old))
        assertEquals(setOf(Sign.INDOORS), signs(old, Fix(now - 60_000, 51f, 0f)))
        assertEquals(emptySet<Sign>(), signs(old, Fix(now - 60_000, 50f, 0f)))
        assertEquals(emptySet<Sign>(), signs(old + 1))
        // The repeat gap is 30 minutes, inclusive: never reminded (null) is due, 29 minutes ago is
        // not, 30 minutes ago is.
        assertEquals(listOf(true, false, true), listOf(null, now - 29 * 60_000L, now - 30 * 60_000L).map { ForgotStopRules.due(it, now) })
    }

    @Test
    fun notificationTextByAgeAndCount() {
        val utc = ZoneOffset.UTC
        // One minute in nanoseconds, which is the unit of fixLine's fourth argument, the current
        // elapsed time.
        val min = 60_000_000_000L
        assertEquals("waiting for GPS fix", NotificationText.fixLine(null, 0, 0, 2 * min, utc))
        // One millisecond past 2 minutes with no fix, the wording changes; the zero times are
        // rendered in UTC as 00:00.
        assertEquals("no fix since 00:00", NotificationText.fixLine(null, 0, 0, 2 * min + 1_000_000, utc))
        // A wall time of one hour shows as 01:00 in UTC, and 4.6 m rounds to ±5 m.
        val fix = LastFix(t = 3_600_000L, accuracy = 4.6f, elapsedNs = 10 * min)
        assertEquals("last fix 01:00 ±5 m", NotificationText.fixLine(fix, 0, 0, 12 * min, utc))
        // The fix is at 10 minutes, so at 12 minutes it is still the last fix, and 1 ms later it
        // is stale.
        assertEquals("no fix since 01:00", NotificationText.fixLine(fix, 0, 0, 12 * min + 1_000_000, utc))
        // Values are truncated, not rounded: 59,999 ms gives 59 s, 12,000,000 ms (200 minutes)
        // gives 3 h 20 min, and a negative value gives 0 s.
        assertEquals(listOf("59 s", "59 min", "3 h 20 min", "0 s"), listOf(59_999L, 3_599_000L, 12_000_000L, -5L).map(NotificationText::duration))
        // 5,400,000 ms is 90 minutes, shown as hours:minutes.
        assertEquals("1:30", NotificationText.hmm(5_400_000))
        // Singular only for 1, and thousands are grouped with no-break spaces.
        assertEquals(listOf("1 point", "0 points", "1\u00A0234\u00A0567 points"), listOf(1L, 0L, 1_234_567L).map(NotificationText::points))
    }
}
