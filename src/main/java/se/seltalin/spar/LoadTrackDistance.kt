/*
 * Publishes the summed distance of a session's track into Compose produced state.
 */
package se.seltalin.spar

import androidx.compose.runtime.ProduceStateScope
import se.seltalin.spar.data.Session

suspend fun ProduceStateScope<Double?>.loadTrackDistance(session: Session?, activity: MainActivity) {
    // Adds distanceM over every entry trackStats returns, so an empty result gives 0.0 and a null
    // session gives null.
    value = session?.let { active ->
        activity.trackStats(active.trackId).fold(0.0) { acc, (_, stats) -> acc + stats.distanceM }
    }
}
