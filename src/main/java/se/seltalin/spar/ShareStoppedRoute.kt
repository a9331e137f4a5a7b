/*
 * Shares a stopped session's track, named from the summary or "track"; a null session does
 * nothing.
 */
package se.seltalin.spar

import se.seltalin.spar.data.Session
import se.seltalin.spar.data.TrackSummary

suspend fun MainActivity.shareStoppedRoute(session: Session?, summary: TrackSummary?) {
    val s = session ?: return
    share(s.trackId, summary?.track?.name ?: "track")
}
