/*
 * The rules the screens' texts rest on: fix, stop and session lines from UiText, its times,
 * counts and saved and home lines, and the track names TrackNames offers and refuses.
 */
package se.seltalin.spar.ui

import java.time.LocalDate
import java.time.ZoneOffset.UTC
import org.junit.Assert.assertEquals
import org.junit.Test
import se.seltalin.spar.auto.AutoRules
import se.seltalin.spar.auto.AutoState
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.data.Track
import se.seltalin.spar.data.TrackSummary
import se.seltalin.spar.export.SessionStats
import se.seltalin.spar.location.FixState
import se.seltalin.spar.location.FixState.Kind
import se.seltalin.spar.location.Satellites
import se.seltalin.spar.record.TrackNames
import se.seltalin.spar.sync.IdAuth

class UiRulesTest {
    /**
     * The fixed values show in statsLine as 10 min, accuracy ±4 m (worst ±9 m), longest 5 min and
     * 1.2 km; only points and gaps vary.
     */
    private fun stats(points: Int, gaps: Int) = SessionStats(600_000, points, 4f, 9f, gaps, 300_000, 1234.0)

    @Test
    fun fixAndStopTextsFollowTheirState() {
        assertEquals("Recording needs it", UiText.fixStatus(FixState(Kind.LOCATION_OFF)).detail)
        // The same state gives another detail while recording.
        assertEquals("No points until it is on", UiText.fixStatus(FixState(Kind.LOCATION_OFF), recording = true).detail)
        // 4.4f shows as ±4 m and 59_999 ms as 59 s: the seconds are cut, not rounded.
        assertEquals(
            StatusText(Tone.READY, "● Ready", "±4 m", "7/12 satellites · fix 59 s ago"),
            UiText.fixStatus(FixState(Kind.READY, 4.4f, Satellites(7, 12), 0, 59_999)),
        )
        // 125_000 ms shows as 2 min. With no satellite counts given, the line shows –/–.
        assertEquals("–/– satellites · fix 2 min ago", UiText.fixStatus(FixState(Kind.POOR, 80f, lastFixAgeMs = 125_000)).detail)
        // lastFixTime 3_600_000 is 01:00 in UTC. Without a lastFixTime the detail is only "No
        // fix".
        assertEquals("No fix since 01:00", UiText.fixStatus(FixState(Kind.LOST, lastFixTime = 3_600_000), zone = UTC).detail)
        assertEquals("No fix", UiText.fixStatus(FixState(Kind.LOST)).detail)
        // An unknown reason is a stop on the summary, but a session still recording in a list.
        assertEquals(Tone.NEUTRAL to "■ Stopped", UiText.stopBand(null))
        assertEquals(Tone.READY to "● recording", UiText.sessionReason(null))
        assertEquals(Tone.LOST to "○ Ended after a crash", UiText.stopBand(StopReason.CRASH))
        // Zero points reads "No fixes" even with 3 gaps. The flag is true only in the line that
        // reports a gap.
        assertEquals("No fixes" to false, UiText.stopGapsLine(stats(0, 3)))
        assertEquals("No gaps" to false, UiText.stopGapsLine(stats(5, 0)))
        assertEquals("◐ 1 gap over 2 min, longest 5 min" to true, UiText.stopGapsLine(stats(5, 1)))
        // One gap gives "gap"; two give "gaps".
        assertEquals("10 min · 5 points · 1.2 km · accuracy ±4 m (worst ±9 m) · 2 gaps over 2 min, longest 5 min", UiText.statsLine(stats(5, 2)))
    }

    @Test
    fun timesCountsAndStatusLines() {
        val day = 86_400_000L
        // day is 1970-01-02 00:00 UTC. With both times on that day only 10:00 is shown; when now
        // falls on the next day the date is added.
        assertEquals("10:00", UiText.whenText(day + 36_000_000, day + 80_000_000, UTC))
        assertEquals("1970-01-02 23:50", UiText.whenText(2 * day - 600_000, 2 * day + 60_000, UTC))
        // A negative age is shown as 0 s.
        assertEquals("0 s ago", UiText.age(-5_000))
        // 1 is singular and 0 plural. 1234 is grouped with a no-break space.
        assertEquals(listOf("1 point", "0 points", "1\u00A0234 sessions"), listOf(UiText.points(1), UiText.points(0), UiText.sessions(1234)))
        val track = Track(name = "A", createdAt = 0, lastUsedAt = 0)
        val summary = TrackSummary(track, 1, 512, 60_000)
        // A track made without gpxSavedAt reads as not saved yet.
        assertEquals(Tone.NEUTRAL to "Not saved yet", UiText.savedLine(summary, "Files", day, UTC))
        val saved = summary.copy(track = track.copy(gpxSavedAt = day + 36_000_000, gpxSavedPoints = 512))
        assertEquals(Tone.READY to "✓ Saved to Files 10:00", UiText.savedLine(saved, "Files", day + 40_000_000, UTC))
        // The saved count of 512 no longer matches 600 points, so the line turns POOR and keeps
        // the time of the last save.
        assertEquals(Tone.POOR to "Not saved since 10:00", UiText.savedLine(saved.copy(pointCount = 600), "Files", day + 40_000_000, UTC))
        val home = AutoState.Home(null, false, 5, true)
        assertEquals("Finding home (3 of 3 nights)", UiText.homeLine(home))
        // A home set by hand reads "Set by hand".
        assertEquals("Set by hand", UiText.homeLine(home.copy(home = AutoRules.LatLon(59.3, 18.0), manual = true)))
        // lastError is shown as it stands, even when lastOkAt is set. With neither set the line is
        // "Nothing synced yet".
        assertEquals("Upload failed", UiText.uploadLine(IdAuth.State("Ann", false, day, "Upload failed"), day))
        assertEquals("Nothing synced yet", UiText.uploadLine(IdAuth.State("Ann", false, null, null), day))
    }

    @Test
    fun trackNamesAreUniqueIgnoringCaseAndSpaces() {
        val today = LocalDate.of(2026, 7, 14)
        assertEquals("Track 2026-07-14", TrackNames.default(today, listOf("Track 2026-07-13")))
        // " track 2026-07-14" clashes despite the case and the leading space. (2) is taken, so (3)
        // is offered.
        assertEquals("Track 2026-07-14 (3)", TrackNames.default(today, listOf(" track 2026-07-14", "Track 2026-07-14 (2)")))
        // A name of only spaces is refused. A trimmed, case-insensitive match with an existing
        // name is refused as a duplicate.
        assertEquals("Type a name", TrackNames.problem("  ", listOf("Hill")))
        assertEquals("A track with this name exists", TrackNames.problem(" hill ", listOf("Hill")))
        // null means the name is accepted.
        assertEquals(null, TrackNames.problem("Hill 2", listOf("Hill")))
    }
}
