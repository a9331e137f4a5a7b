/*
 * Captures a session's final stats and its track's total distance as a pre-stop snapshot on the
 * activity, marks the session stopped, then stops recording.
 */
package se.seltalin.spar

import se.seltalin.spar.data.Repository
import se.seltalin.spar.data.Session
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.record.RecordingControl

suspend fun stopAndSaveSession(repo: Repository, session: Session, activity: MainActivity) {
    val now = System.currentTimeMillis()
    val stats = repo.stats(session, now)
    // Total distance over all sessions of the track
    val track = activity.trackStats(session.trackId).sumOf { it.second.distanceM }
    // The copy uses the same now as the stats, so its end time and stats agree.
    activity.preStop = MainActivity.PreStop(session.copy(endedAt = now, stopReason = StopReason.USER), stats, track)
    activity.stoppedSession = session.id
    RecordingControl.stop(activity, true)
}
