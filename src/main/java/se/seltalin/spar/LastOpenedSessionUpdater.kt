/*
 * Keeps the activity's stopped-session mark and the remembered last-open session in step with the
 * session shown.
 */
package se.seltalin.spar

import androidx.compose.runtime.MutableState
import se.seltalin.spar.data.Session

/** Once loaded: drop a stopped-session mark that belongs to another session, adopt
 *  [closedUnder] as the mark when none is set, and remember the shown session in
 *  [lastOpen] while no route is open. */
internal fun MainActivity.updateLastOpenedSession(
    loaded: MainActivity.Loaded?, session: Session?,
    closedUnder: Long?, route: MutableState<String?>,
    lastOpen: MutableState<Long?>,
) {
    // Nothing changes until loading has finished.
    if (loaded == null) return
    if (session != null) {
        val st = stoppedSession
        if (st != null && st != session.id) stoppedSession = null
    }
    // This runs after the mismatch check, so closedUnder can fill a mark that was just dropped.
    if (closedUnder != null && stoppedSession == null) stoppedSession = closedUnder
    // Any open route clears lastOpen; with no session shown it becomes null too.
    lastOpen.value = if (route.value == null) session?.id else null
}
