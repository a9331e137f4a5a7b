/*
 * Routes three app broadcasts by action to AutoStart and NightSample on a shared IO coroutine
 * scope. goAsync keeps each broadcast pending until its work ends, and failures are written to
 * AutoLog instead of propagating.
 */
package se.seltalin.spar.auto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives the fence, 7-track and night broadcasts and hands them to
 * AutoStart / NightSample off the main thread.
 */
class AutoReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // Every goAsync needs a finish; the finally calls it on every path, including the early
        // return for a null action.
        val result = goAsync()
        scope.launch {
            try {
                when (intent.action ?: return@launch) {
                    ACTION_FENCE -> AutoStart.onFenceEvent(app, intent)
                    ACTION_SEVEN -> AutoStart.onSeven(app)
                    ACTION_NIGHT -> {
                        NightSample.arm(app)  // re-arm before sampling
                        NightSample.run(app)
                        // Runs only after sampling, and is skipped if arm or run throws.
                        AutoStart.sync(app)
                    }
                }
            } catch (e: Exception) {
                AutoLog.add(app, "${intent.action} failed: $e")
            } finally {
                result.finish()
            }
        }
    }

    /**
     * Actions other than these three match no branch in onReceive and are ignored.
     */
    companion object {
        const val ACTION_FENCE = "se.seltalin.spar.auto.FENCE"
        const val ACTION_SEVEN = "se.seltalin.spar.auto.SEVEN"
        const val ACTION_NIGHT = "se.seltalin.spar.auto.NIGHT"

        /** Process-wide scope for the receiver's background work. */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
