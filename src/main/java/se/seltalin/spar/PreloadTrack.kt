/*
 * Loads a track's per-session stats into the activity, then switches the route to the track screen
 * and clears the pending opening id.
 */
package se.seltalin.spar

import androidx.compose.runtime.MutableState

suspend fun preloadTrack(activity: MainActivity, id: Long, detailId: MutableState<Long>, route: MutableState<String?>, opening: MutableState<Long?>) {
    val sessions = activity.trackStats(id)
    activity.preloaded = id to sessions
    detailId.value = id
    route.value = "track"
    opening.value = null
}
