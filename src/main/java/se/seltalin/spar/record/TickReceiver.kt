/*
 * Handles each periodic tick broadcast on a background coroutine and asks TickRules what to do,
 * given whether a session is open and whether a live RecordingService instance exists. The tick
 * chain continues only through TickAlarm: a Refresh that did not auto-stop re-arms with a count of
 * 0, and a missed look re-arms with the incremented count. Alert and Idle leave the alarm unarmed.
 * The goAsync result must be finished on every path, so that happens in the finally block.
 */
package se.seltalin.spar.record

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import se.seltalin.spar.auto.AutoStart
import se.seltalin.spar.container
import se.seltalin.spar.recovered

/**
 * Receives the tick alarm armed by [TickAlarm]. It compares the open session against the running
 * [RecordingService] and, depending on [TickRules], refreshes the service, looks again, alerts the
 * user that the recording was lost, or does nothing.
 *
 * The work runs asynchronously via [goAsync]; the pending result is finished when it completes.
 */
class TickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An absent extra reads as 0, the same count that Refresh re-arms with, so such a tick
        // counts as having no prior misses.
        val missed = intent.getIntExtra("missed", 0)
        // The pending result keeps the broadcast alive after onReceive returns; it must be
        // finished exactly once, which the finally block guarantees even if the repository throws.
        val pending = goAsync()
        val app = context.applicationContext
        scope.launch {
            try {
                val repository = app.container.repository
                app.recovered()
                val session = repository.openSession()
                val running = RecordingService.current
                // Example: with a session open, no service and missed 0, this gives LookAgain(1)
                // and the alarm is re-armed with 1. If the next tick still finds no service, it
                // gives Alert.
                val action = TickRules.decide(session != null, running != null, missed)
                Log.i(
                    "Spar.Tick",
                    "tick: session=${session?.id} service=${running != null} missed=$missed -> $action",
                )
                when (action) {
                    // Refresh is only decided when a session is open.
                    TickRules.Action.Refresh -> {
                        running?.onTick()
                        val now = System.currentTimeMillis()
                        // This is non-null because decide returns Refresh only when sessionOpen is
                        // true. Shadowing gives the checks below a non-null value.
                        val session = session!!
                        // Auto-stop takes precedence over the forgotten-stop check; once it stops,
                        // the tick is not re-armed.
                        if (!AutoStart.checkStop(app, session, now)) {
                            ForgotStopDetector.check(app, session, now)
                            // Re-arming with 0 resets the missed count, because the service
                            // answered on this tick.
                            TickAlarm.arm(app, 0)
                        }
                    }
                    // The session is open but the service did not answer; look again.
                    is TickRules.Action.LookAgain -> TickAlarm.arm(app, action.missed)
                    // The service still did not answer after a second look; tell the user.
                    TickRules.Action.Alert -> {
                        // The name is null when the track lookup returns null, and it is passed on
                        // unchanged in that case.
                        val name = session?.let { repository.track(it.trackId)?.name }
                        RecordingNotification.postRecordingLost(app, name)
                    }
                    // Idle does not re-arm, so the tick chain stops once no session is open.
                    TickRules.Action.Idle -> Unit
                }
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * SupervisorJob stops one failed tick from cancelling the shared scope, so later broadcasts
     * can still launch on it. Dispatchers.IO keeps the repository reads off the main thread.
     */
    private companion object {
        // Outlives the receiver so the tick work can finish after onReceive returns.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
