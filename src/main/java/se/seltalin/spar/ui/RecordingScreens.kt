/*
 * Compose screens for a live recording, the summary after a stop, and a recording that stopped on
 * its own. RecordingScreen hands off to StalledScreen whenever a stalled value is given. Otherwise
 * it builds a remembered two-step stop control: its anchored button sits in the bottom area, and
 * while armed its StopNow content fills the top of the body. StopScreen shows only the band and
 * Done until every input it needs is present, then lays out stat tiles sized to the widest value.
 * Elapsed time comes from the caller's nowMs, so the clock advances only as that value changes.
 */
package se.seltalin.spar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt
import se.seltalin.spar.data.Session
import se.seltalin.spar.data.TrackSummary
import se.seltalin.spar.export.SessionStats
import se.seltalin.spar.export.distanceText
import se.seltalin.spar.location.FixState
import se.seltalin.spar.record.NotificationText

/** Elapsed milliseconds as `H:MM:SS`; negative input shows as zero. */
private fun hms(ms: Long): String {
    // Example: 3,725,000 ms gives s = 3725, shown as 1:02:05; hours are not capped, so 36,000,000
    // ms shows as 10:00:00.
    val s = max(0L, ms) / 1000
    return "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
}

/**
 * The recording screen: elapsed time, point count, fix status and the two-step Stop.
 * When [stalled] is set, the stalled screen is shown instead.
 */
@Composable
@Suppress("LongParameterList")
fun RecordingScreen(
    session: Session,
    trackName: String,
    nowMs: Long,
    serviceRunning: Boolean,
    fix: FixState,
    onStop: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    // Null while recording is live; set when recording stopped on its own and the session is still open.
    stalled: Stalled? = null,
    // Null hides the Tracks button.
    onTracks: (() -> Unit)? = null,
) {
    // A stalled session gets its own screen before the stop control is set up.
    if (stalled != null) {
        StalledScreen(trackName, session, stalled)
        return
    }
    // Placed after the stalled early return, so the remembered control leaves composition while
    // stalled and comes back unarmed.
    val stop = rememberTwoStepStop(onStop)
    // Non-null only while armed; ScreenScaffold receives it as bodyTop, so StopNow appears only
    // after the first press.
    val armedBody: (@Composable ColumnScope.() -> Unit)? =
        if (stop.armed) {
            { stop.StopNow() }
        } else {
            null
        }
    ScreenScaffold(
        "Recording",
        { if (serviceRunning) StatusBand(Tone.READY, "● Recording", detail = trackName) else StatusBand(Tone.SEARCHING, "◌ Starting…", detail = trackName) },
        {
            // Offered only when the fix reports location off; the stop button is always present.
            if (fix.kind == FixState.Kind.LOCATION_OFF) {
                SecondaryButton("Turn on location", onOpenLocationSettings)
            }
            stop.Anchored()
        },
        bodyTop = armedBody,
    ) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A nowMs earlier than startedAt gives a negative difference, which hms shows as
            // 0:00:00.
            Text(hms(nowMs - session.startedAt), style = type.displayLargeEmphasized, textAlign = TextAlign.Center)
            Text(UiText.points(session.pointCount.toLong()), style = type.bodyLarge, textAlign = TextAlign.Center)
        }

        StatusCard(UiText.fixStatus(fix, true))

        if (onTracks != null) {
            SecondaryButton("Tracks", onTracks)
        }
    }
}

/** The stop control, created once for the lifetime of the screen. */
@Composable
private fun rememberTwoStepStop(onStop: () -> Unit): TwoStepStop {
    val haptic = rememberHaptic()
    // remember has no keys, so the onStop and haptic captured on first composition are kept even
    // if later recompositions pass different ones.
    return remember { TwoStepStop(onStop, haptic) }
}

/**
 * Summary shown after a stop. Until the session, its end time, the stats, the track and its
 * distance are all known, only the band and Done are shown.
 */
@Composable
@Suppress("LongParameterList")
fun StopScreen(
    session: Session?,
    trackName: String,
    stats: SessionStats?,
    track: TrackSummary?,
    trackDistanceM: Double?,
    onDone: () -> Unit,
    onStartAgain: () -> Unit,
    onShare: suspend () -> Unit,
    save: SaveGpx? = null,
) {
    val endedAt = session?.endedAt
    // All five inputs must be non-null; any one missing keeps the screen in its bare state.
    val ready = session != null && endedAt != null && stats != null && track != null && trackDistanceM != null
    ScreenScaffold(
        "Stopped",
        {
            // When not ready, the band gets a neutral tone, an empty label and an empty track
            // name.
            val (tone, label) = if (ready) UiText.stopBand(session!!.stopReason) else Tone.NEUTRAL to ""
            StatusBand(tone, label, detail = if (ready) trackName else "")
        },
        { PrimaryButton("Done", onDone) },
    ) {
        // Leaves only the body lambda; the band and Done are still drawn.
        if (!ready) return@ScreenScaffold
        // These bare assertions smart-cast the values to non-null for the rest of the lambda;
        // ready has already checked each one.
        session!!
        stats!!
        track!!
        Text(NotificationText.duration(endedAt!! - session.startedAt), style = type.displayMediumEmphasized)
        val tiles =
            if (stats.points == 0) {
                listOf("0" to "points")
            } else {
                listOf(
                    UiText.grouped(stats.points.toLong()) to if (stats.points == 1) "point" else "points",
                    distanceText(stats.distanceM) to "distance",
                    "±${stats.medianAccuracy!!.roundToInt()} m" to "median",
                    "±${stats.worstAccuracy!!.roundToInt()} m" to "worst",
                )
            }
        // Tiles are at least as wide as the widest value plus padding.
        val valueStyle = type.headlineMediumEmphasized
        val widest = tiles.maxOf { textWidth(it.first, valueStyle) }
        // Example: a widest value of 100 dp gives max(150, 132) = 150 dp; a widest value of 140 dp
        // gives 172 dp.
        FitRows(tiles.size, 2, maxOf(150.dp, widest + 32.dp)) { i, m ->
            StatTile(tiles[i].first, tiles[i].second, m)
        }
        val (gaps, warning) = UiText.stopGapsLine(stats)
        Body(gaps, warning = warning)
        Column {
            Caption("Track total")
            Body(UiText.summaryLine(track, trackDistanceM))
        }
        SecondaryButton("Start again", onStartAgain)
        if (save != null) {
            // Saving a GPX file takes the place of sharing when a save handler is given.
            SaveGpxButton(save, track, false)
        } else {
            ShareButton(onShare, false)
        }
    }
}

/** Shown when recording stopped on its own while the session is still open. */
@Composable
private fun StalledScreen(
    trackName: String,
    session: Session,
    stalled: Stalled,
) {
    // the last point's time, or the session's start when nothing was recorded
    val since = UiText.clock(stalled.lastPointT ?: session.startedAt)
    // since appears in both the band and the body, so the two always show the same time.
    ScreenScaffold(
        "Recording stopped",
        { StatusBand(Tone.LOST, "○ Recording stopped", detail = "$trackName · nothing since $since") },
        { PrimaryButton("Resume", stalled.onResume) },
    ) {
        Body(
            "Recording stopped unexpectedly at $since. " +
                "Resume to keep going in the same session, or end it. " +
                "Nothing already recorded is lost either way.",
        )
        // Both Resume and End session are wired straight to the callbacks held by stalled.
        SecondaryButton("End session", stalled.onEnd)
    }
}
