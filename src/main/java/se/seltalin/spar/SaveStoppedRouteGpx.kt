/*
 * Saves a stopped session's track through saveGpx, named from the summary or "track"; a null
 * session skips it.
 */
package se.seltalin.spar

import se.seltalin.spar.data.Session
import se.seltalin.spar.data.TrackSummary

suspend fun MainActivity.saveStoppedRouteGpx(session: Session?, summary: TrackSummary?) {
    val s = session ?: return
    saveGpx(s.trackId, summary?.track?.name ?: "track")
}
