/*
 * Classifies a date-time against a fixed 07:00–17:00 window using only its time of day; the date
 * is ignored.
 */
package se.seltalin.spar.auto

import java.time.LocalDateTime
import java.time.LocalTime

/**
 * The work hours window: from 07:00 (inclusive) until 17:00 (exclusive).
 */
object WorkHours {
    val FROM: LocalTime = LocalTime.of(7, 0)
    val UNTIL: LocalTime = LocalTime.of(17, 0)

    /**
     * 07:00 counts as inside the window and 17:00 does not; for example, 16:59 is in and 17:00 is
     * out.
     */
    fun inWorkHours(t: LocalDateTime): Boolean =
        !t.toLocalTime().isBefore(FROM) && t.toLocalTime().isBefore(UNTIL)

    /** True when the time of day is before work hours start. */
    fun beforeWorkHours(t: LocalDateTime): Boolean = t.toLocalTime().isBefore(FROM)
}
