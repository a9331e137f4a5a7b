/*
 * Turns fix, session, track and sync state into short display strings, often paired with a Tone or
 * a flag. The time helpers format epoch milliseconds in a given zone, which defaults to the system
 * zone, and whenText picks between them. The count helpers build on NotificationText.grouped, so
 * every number shares one grouping style. Results depend only on the arguments and the zone, so a
 * fixed zone gives repeatable output.
 */
package se.seltalin.spar.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import se.seltalin.spar.auto.AutoRules
import se.seltalin.spar.auto.AutoState
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.data.TrackSummary
import se.seltalin.spar.export.SessionStats
import se.seltalin.spar.export.distanceText
import se.seltalin.spar.location.FixState
import se.seltalin.spar.location.Satellites
import se.seltalin.spar.record.NotificationText
import se.seltalin.spar.sync.IdAuth

object UiText {
    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance per pattern serves
     * every call.
     */
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")
    private val isoDate = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    fun clock(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        hhmm.format(Instant.ofEpochMilli(epochMs).atZone(zone))

    fun date(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        isoDate.format(Instant.ofEpochMilli(epochMs).atZone(zone))

    fun dateTime(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        dateTime.format(Instant.ofEpochMilli(epochMs).atZone(zone))

    /**
     * Returns tone, header, accuracy and detail; only READY and POOR pass an accuracy, and the
     * other kinds pass null.
     */
    fun fixStatus(
        state: FixState,
        recording: Boolean = false,
        zone: ZoneId = ZoneId.systemDefault(),
    ): StatusText = when (state.kind) {
        // The detail changes while recording, because no points are stored until location is
        // turned back on.
        FixState.Kind.LOCATION_OFF -> StatusText(
            Tone.LOST,
            "✕ Location off",
            null,
            if (recording) "No points until it is on" else "Recording needs it",
        )
        FixState.Kind.SEARCHING -> StatusText(
            Tone.SEARCHING,
            "◌ Searching…",
            null,
            "${satellites(state.satellites)} · no fix yet",
        )
        FixState.Kind.READY -> StatusText(
            Tone.READY,
            "● Ready",
            accuracy(state.accuracy),
            fixLine(state),
        )
        FixState.Kind.POOR -> StatusText(
            Tone.POOR,
            "◐ Poor fix",
            accuracy(state.accuracy),
            fixLine(state),
        )
        // If no fix time was ever recorded, the detail falls back to plain "No fix".
        FixState.Kind.LOST -> StatusText(
            Tone.LOST,
            "○ No fix",
            null,
            state.lastFixTime?.let { "No fix since ${clock(it, zone)}" } ?: "No fix",
        )
    }

    /**
     * A null fix age is shown as "0 s ago" rather than being left out.
     */
    private fun fixLine(state: FixState): String =
        "${satellites(state.satellites)} · fix ${age(state.lastFixAgeMs ?: 0L)}"

    fun satellites(s: Satellites?): String =
        if (s == null) "–/– satellites" else "${s.used}/${s.inView} satellites"

    /**
     * Negative ages clamp to 0, and integer division floors: 59999 ms gives "59 s ago", and 125000
     * ms gives 125 s, which is "2 min ago".
     */
    fun age(ms: Long): String {
        val s = maxOf(0L, ms) / 1000L
        return if (s < 60) "$s s ago" else "${s / 60} min ago"
    }

    fun accuracy(m: Float?): String? =
        m?.let { "±${it.roundToInt()} m" }

    fun grouped(n: Long): String = NotificationText.grouped(n)

    /**
     * Only exactly 1 takes the singular, so 0 gives "0 points"; the plural defaults to the
     * singular plus "s".
     */
    fun count(n: Long, one: String, many: String = "${one}s"): String =
        "${grouped(n)} ${if (n == 1L) one else many}"

    fun sessions(n: Int): String = count(n.toLong(), "session")

    fun points(n: Long): String = count(n, "point")

    fun summaryLine(t: TrackSummary): String =
        "${NotificationText.duration(t.totalMs)} · ${sessions(t.sessionCount)} · ${points(t.pointCount)}"

    /**
     * The distance is appended only when it is known; null leaves the base line unchanged.
     */
    fun summaryLine(t: TrackSummary, distanceM: Double?): String =
        summaryLine(t) + if (distanceM == null) "" else " · ${distanceText(distanceM)}"

    /**
     * Compares calendar dates in the zone: a time on the same day shows only HH:mm, and a time
     * from yesterday at 23:50 shows the full date with 23:50.
     */
    fun whenText(at: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        if (date(at, zone) == date(now, zone)) clock(at, zone) else dateTime(at, zone)

    fun savedLine(
        t: TrackSummary,
        where: String,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<Tone, String> {
        // A track that has never been saved stops here with a neutral tone.
        val at = t.track.gpxSavedAt ?: return Tone.NEUTRAL to "Not saved yet"
        val time = whenText(at, now, zone)
        // A save counts as fresh only when its point count equals the current total, so 500 saved
        // against 512 now gives POOR with "Not saved since …".
        val fresh = t.track.gpxSavedPoints == t.pointCount
        val tone = if (fresh) Tone.READY else Tone.POOR
        val body = if (fresh) "✓ Saved to $where $time" else "Not saved since $time"
        return tone to body
    }

    fun trackRowDetail(t: TrackSummary, zone: ZoneId = ZoneId.systemDefault()): String =
        "${NotificationText.duration(t.totalMs)} · ${sessions(t.sessionCount)}\n" +
            "${points(t.pointCount)} · used ${date(t.track.lastUsedAt, zone)}"

    /**
     * The "2 min" is fixed wording; the gap count and the longest gap come from SessionStats.
     */
    fun gaps(s: SessionStats): String = when {
        s.gaps == 0 -> "no gaps"
        else -> "${count(s.gaps.toLong(), "gap")} over 2 min, longest ${NotificationText.duration(s.longestGapMs)}"
    }

    fun statsLine(s: SessionStats): String {
        // Assumes worstAccuracy is non-null whenever medianAccuracy is, because it is
        // force-unwrapped in that branch.
        val accuracy = when (val median = s.medianAccuracy) {
            null -> "no fixes"
            else -> "accuracy ±${median.roundToInt()} m (worst ±${s.worstAccuracy!!.roundToInt()} m)"
        }
        return "${NotificationText.duration(s.durationMs)} · ${points(s.points.toLong())} · ${distanceText(s.distanceM)} · $accuracy · ${gaps(s)}"
    }

    /**
     * The flag is true only when there are points and at least one gap; zero points is checked
     * first.
     */
    fun stopGapsLine(s: SessionStats): Pair<String, Boolean> = when {
        s.points == 0 -> "No fixes" to false
        s.gaps == 0 -> "No gaps" to false
        else -> "◐ ${gaps(s)}" to true
    }

    /**
     * Here null is shown like a user stop, whereas sessionReason treats null as still recording.
     */
    fun stopBand(reason: StopReason?): Pair<Tone, String> = when (reason) {
        StopReason.REBOOT -> Tone.LOST to "○ Phone restarted"
        StopReason.USER_KILLED -> Tone.LOST to "○ App stopped from Active apps"
        StopReason.CRASH -> Tone.LOST to "○ Ended after a crash"
        StopReason.AUTO -> Tone.NEUTRAL to "■ Stopped when you drove off"
        StopReason.USER, null -> Tone.NEUTRAL to "■ Stopped"
    }

    // A session without a stop reason is still running.
    fun sessionReason(reason: StopReason?): Pair<Tone, String> = when (reason) {
        StopReason.REBOOT -> Tone.LOST to "○ phone restarted"
        StopReason.USER_KILLED -> Tone.LOST to "○ app stopped from Active apps"
        StopReason.CRASH -> Tone.LOST to "○ ended after a crash"
        StopReason.AUTO -> Tone.NEUTRAL to "● stopped when you drove off"
        StopReason.USER -> Tone.NEUTRAL to "● stopped"
        null -> Tone.READY to "● recording"
    }

    fun deleteText(t: TrackSummary, uploading: Boolean = false): String {
        val note = if (uploading) "Files in Drive and the copy in Fältkarta are not touched."
        else "Files in Drive are not touched."
        return "${sessions(t.sessionCount)} and ${points(t.pointCount)} will be deleted from this phone. $note"
    }

    /**
     * A stored error takes priority over the last success time, so an error shows even when an
     * earlier sync succeeded.
     */
    fun uploadLine(s: IdAuth.State, now: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        s.lastError
            ?: s.lastOkAt?.let { "Synced ${whenText(it, now, zone)}" }
            ?: "Nothing synced yet"

    /**
     * A manual home is checked first, and the night count is capped at 3, so 5 agreeing nights
     * without a home shows "3 of 3 nights".
     */
    fun homeLine(h: AutoState.Home): String = when {
        h.home != null && h.manual -> "Set by hand"
        h.home != null -> "Found from the nights"
        else -> "Finding home (${minOf(h.nightsAgreeing, AutoRules.HOME_NIGHTS_NEEDED)} of ${AutoRules.HOME_NIGHTS_NEEDED} nights)"
    }
}
