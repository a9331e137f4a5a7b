/*
 * Builds the recorder notification's text lines from plain values. fixLine chooses waiting, fresh
 * or stale wording by comparing monotonic nanosecond readings and shows wall-clock times through
 * clock. The stopped lines combine duration with points, which groups digits through grouped.
 */
package se.seltalin.spar.record

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * Pure string formatting for the recorder's notification.
 */
object NotificationText {
    /**
     * After this long without a usable fix, the line says "no fix since" instead of
     * "waiting".
     */
    const val NO_FIX_AFTER_MS = 2 * 60 * 1000L

    /** Minimum gap between notification refreshes. */
    const val REFRESH_MIN_MS = 30 * 1000L

    /**
     * The fix line: "waiting for GPS fix" until a fix arrives, "last fix HH:mm ±N m" while
     * it is fresh, and "no fix since HH:mm" once none has been seen for [NO_FIX_AFTER_MS].
     *
     * Staleness is measured on the monotonic clock (see [LastFix]), so a wall-clock
     * adjustment cannot change the verdict.
     */
    fun fixLine(
        lastFix: LastFix?,
        startedAt: Long,
        startElapsedNs: Long,
        nowElapsedNs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        if (lastFix == null) {
            // Before any fix, age is measured from recording start, so once 2 minutes pass the
            // line names the start time instead of waiting.
            val sinceStartMs = (nowElapsedNs - startElapsedNs) / 1_000_000L
            return if (sinceStartMs > NO_FIX_AFTER_MS) {
                "no fix since ${clock(startedAt, zone)}"
            } else {
                "waiting for GPS fix"
            }
        }
        val ageMs = (nowElapsedNs - lastFix.elapsedNs) / 1_000_000L
        // Strictly greater, so a fix exactly 120000 ms old still reads as fresh.
        return if (ageMs > NO_FIX_AFTER_MS) {
            "no fix since ${clock(lastFix.t, zone)}"
        } else {
            "last fix ${clock(lastFix.t, zone)} \u00b1${lastFix.accuracy.roundToInt()} m"
        }
    }

    /** The line for a recording that was stopped. */
    fun stopped(
        durationMs: Long,
        points: Long,
    ): String = "Stopped · ${duration(durationMs)} · ${points(points)}"

    /** The line for a recording that stopped itself when the user drove off. */
    fun autoStopped(
        durationMs: Long,
        points: Long,
    ): String = "Stopped when you drove off · ${duration(durationMs)} · ${points(points)}"

    private fun clock(
        epochMs: Long,
        zone: ZoneId,
    ): String = hhmm.format(Instant.ofEpochMilli(epochMs).atZone(zone))

    // Reads like "58 s" / "57 min" / "3 h 20 min" — at most two units.
    fun duration(ms: Long): String {
        // Negative input clamps to 0; 12000000 ms is 12000 s, giving 3 h and 1200 s left over, so
        // "3 h 20 min". Leftover seconds are truncated, not rounded.
        val s = maxOf(0L, ms) / 1000
        return when {
            s < 60 -> "$s s"
            // For example, 3599 s gives "59 min"; the remaining 59 s are dropped.
            s < 3600 -> "${s / 60} min"
            else -> "${s / 3600} h ${(s % 3600) / 60} min"
        }
    }

    /** "h:mm" with a zero-padded minute — a duration, not a clock time, so no seconds. */
    fun hmm(ms: Long): String {
        // Whole minutes only: 5400000 ms is 90 min, printed as "1:30".
        val total = maxOf(0L, ms) / 60_000
        return "${total / 60}:${"%02d".format(total % 60)}"
    }

    /**
     * Only exactly 1 takes the singular, so 0 reads as "0 points". Example: 1234567 reverses and
     * chunks to 765, 432, 1, then reads back as "1 234 567" with non-breaking spaces.
     */
    fun points(n: Long): String = if (n == 1L) "1 point" else "${grouped(n)} points"

    // Groups the digits in threes, separated by non-breaking spaces.
    fun grouped(n: Long): String =
        n
            .toString()
            .reversed()
            .chunked(3)
            .joinToString("\u00A0")
            .reversed()

    /**
     * HH is the 24-hour field; DateTimeFormatter is immutable, so one instance serves every clock
     * call.
     */
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")
}
