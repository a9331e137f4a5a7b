/*
 * Loads statistics for a session into Compose produced state.
 */
package se.seltalin.spar

import androidx.compose.runtime.ProduceStateScope
import se.seltalin.spar.data.Repository
import se.seltalin.spar.data.Session
import se.seltalin.spar.export.SessionStats

suspend fun ProduceStateScope<SessionStats?>.loadSessionStats(session: Session?, repository: Repository) {
    // Stats are computed up to the current wall-clock time, and a null session sets the state to
    // null.
    value = session?.let { repository.stats(it, System.currentTimeMillis()) }
}
