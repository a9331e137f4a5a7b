/*
 * Turns the current session list into session and stats pairs for a produced Compose state,
 * reading the list once per call.
 */
package se.seltalin.spar

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import se.seltalin.spar.data.Repository
import se.seltalin.spar.data.Session
import se.seltalin.spar.export.SessionStats

/** Load stats for every session of the track detail, one session at a time,
 *  through [Repository.stats]. Publishes null while no sessions are known. */
internal suspend fun ProduceStateScope<List<Pair<Session, SessionStats>>?>.collectTrackDetailStats(
    sessionsState: State<List<Session>?>,
    repo: Repository,
) {
    val sessions = sessionsState.value
    if (sessions == null) { value = null; return }
    // The list is published only after every stats call returns, so readers never see a partial
    // result; no sessions gives an empty list, not null.
    value = sessions.map { s ->
        val now = System.currentTimeMillis()
        s to repo.stats(s, now)
    }
}
