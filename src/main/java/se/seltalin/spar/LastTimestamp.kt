/*
 * Publishes the time of a session's last point into a produceState scope, or null when the session
 * has no points.
 */
package se.seltalin.spar

import androidx.compose.runtime.ProduceStateScope

import se.seltalin.spar.data.Repository
import se.seltalin.spar.data.Session

suspend fun lastTimestamp(scope: ProduceStateScope<Long?>, repo: Repository, session: Session) {
    val last = repo.lastPoint(session.id)
    scope.value = last?.t
}
