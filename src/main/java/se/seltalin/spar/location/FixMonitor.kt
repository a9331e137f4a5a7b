/*
 * Keeps a StateFlow of the derived fix state for a screen. It combines the location-mode setting,
 * the latest fix and the latest satellite reading. start wires four inputs (a mode receiver, the
 * location source, the GNSS monitor and a one-second ticker) into a shared local refresh that
 * recomputes the state from captured variables. All of them run on the main thread, through the
 * main executor, MainScope or the receiver's default thread, so the plain vars are never touched
 * concurrently. The returned closer releases all four.
 */
package se.seltalin.spar.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import se.seltalin.spar.location.FixState.Kind

/**
 * Screen-side observer: registers while the Location screen is on and derives the [FixState]
 * every [SCREEN_INTERVAL_MS] so the screen ages what it shows even between fixes.
 *
 * Registration and a ticker are both torn down by the `AutoCloseable` from [start].
 */
class FixMonitor(
    private val context: Context,
    private val source: LocationSource,
    private val gnss: GnssMonitor,
) {
    private val locationManager = context.getSystemService(LocationManager::class.java)

    /**
     * Holds SEARCHING only until the first refresh after start replaces it.
     */
    private val _state = MutableStateFlow(FixState(Kind.SEARCHING))

    /** Current state — updated on fixes, satellite readings, mode changes and the 1 Hz ticker. */
    val state: StateFlow<FixState> = _state.asStateFlow()

    /**
     * Start live acquisition; close the result to release the listener, the GNSS callback,
     * the mode receiver and the ticker.
     */
    fun start(): AutoCloseable {
        val executor = ContextCompat.getMainExecutor(context)
        // Locals captured by the callbacks rather than fields, so each start call gets its own
        // set.
        var locationEnabled = locationManager.isLocationEnabled
        var latestFix: Fix? = null
        var latestSatellites: Satellites? = null
        // The last logged kind, so a line is logged only when the kind changes and not on every
        // tick; starting at null makes the first refresh log.
        var loggedKind: Kind? = null
        var deliveredFixes = 0
        fun refresh() {
            // The current monotonic time is passed in so the fix's age can be measured on the same
            // clock as its elapsedNs.
            val state = FixState.derive(locationEnabled, latestFix, latestSatellites, SystemClock.elapsedRealtimeNanos())
            if (state.kind != loggedKind) {
                Log.i(
                    TAG,
                    "FixState $loggedKind -> ${state.kind} ±${state.accuracy} sats=${state.satellites} " +
                        "age=${state.lastFixAgeMs}ms fixes=$deliveredFixes",
                )
                loggedKind = state.kind
            }
            // Assigned on every call, but StateFlow ignores a value equal to the current one, so
            // collectors see only changes.
            _state.value = state
        }

        // On a location mode change, re-read the setting and recompute.
        val modeMonitor = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                locationEnabled = locationManager.isLocationEnabled
                refresh()
            }
        }
        // Not exported: the mode-change broadcast is sent by the system, which still reaches a
        // non-exported receiver.
        ContextCompat.registerReceiver(
            context,
            modeMonitor,
            IntentFilter(LocationManager.MODE_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        val fixes = source.register(SCREEN_INTERVAL_MS, executor) { fix ->
            if (deliveredFixes == 0) {
                // Example: t of 1000 and receivedAt of 1250 logs 250 ms; both are wall-clock
                // millis, so the figure can be negative.
                Log.i(TAG, "first fix: ±${fix.accuracy} m, t=${fix.t}, received ${fix.receivedAt - fix.t} ms after t")
            }
            deliveredFixes++
            latestFix = fix
            refresh()
        }
        val satellites = gnss.register(executor) { latestSatellites = it; refresh() }

        // The ticker ages what the screen shows between updates.
        val ticks = MainScope()
        // refresh runs before the first delay, so the state is derived at once on start rather
        // than a second later.
        ticks.launch {
            while (isActive) {
                refresh()
                delay(SCREEN_INTERVAL_MS)
            }
        }
        Log.i(TAG, "screen registration started (${SCREEN_INTERVAL_MS} ms)")
        // The ticker is cancelled first so no tick refreshes after the sources are released; close
        // only once, since a second unregisterReceiver throws.
        return AutoCloseable {
            ticks.cancel()
            fixes.close()
            satellites.close()
            context.unregisterReceiver(modeMonitor)
            Log.i(TAG, "screen registration removed")
        }
    }

    companion object {
        /** The screen's update cadence. */
        const val SCREEN_INTERVAL_MS = 1_000L

        private const val TAG = "Spar.Location"
    }
}
