/*
 * Runs once when the process starts, before anything that awaits recovered(). It reads the open
 * session, asks RecoveryRules what to do, and for a session left open across a reboot ends it
 * with StopReason.REBOOT and posts the reboot notice naming the time it recorded until.
 */
package se.seltalin.spar.record

import android.content.Context
import android.util.Log
import se.seltalin.spar.container
import se.seltalin.spar.data.StopReason

private const val TAG = "Spar.Recovery"

/** Process-start recovery of a session left open. */
object SessionRecovery {
    /** Recovers the open session, if any, and returns what was decided. */
    suspend fun run(context: Context): RecoveryRules.Action {
        val repository = context.container.repository
        val session = repository.openSession()
        val bootCount = RecordingService.bootCount(context)
        val action = RecoveryRules.decide(session != null, session?.bootCount, bootCount)
        Log.i(TAG, "open session ${session?.id} (boot ${session?.bootCount}, now $bootCount) -> $action")
        if (action == RecoveryRules.Action.END_REBOOTED && session != null) {
            // Only the call that closed the session announces it; endedAt is the stored one,
            // which for a reboot is the time of the last point.
            if (repository.endSession(session.id, StopReason.REBOOT, System.currentTimeMillis())) {
                val endedAt = repository.session(session.id)?.endedAt ?: return action
                val name = repository.track(session.trackId)?.name
                RecordingNotification.postRebootStopped(context, name, session.id, endedAt)
            }
        }
        return action
    }
}
