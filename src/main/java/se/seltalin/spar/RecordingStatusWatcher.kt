/*
 * Polls once a second, only while the lifecycle is at least started, publishing the clock, whether
 * a recording service instance is current, and a count of consecutive ticks without one.
 */
package se.seltalin.spar

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import se.seltalin.spar.record.RecordingService

/** 1 Hz ticker while started: keeps the on-screen clock fresh, tracks whether the
 *  recording service runs and counts the seconds it has not been running. */
internal suspend fun watchRecordingStatus(
    lifecycle: Lifecycle,
    now: MutableLongState,
    serviceRunning: MutableState<Boolean>,
    notRunningS: MutableIntState,
) {
    // The loop is cancelled below STARTED and restarted on return, so ticking stops in the
    // background while the counter keeps its value.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            val running = RecordingService.current != null
            serviceRunning.value = running
            // Example: three ticks without a service give 1, 2, 3; the first tick with one resets
            // it to 0.
            notRunningS.intValue = if (serviceRunning.value) 0 else notRunningS.intValue + 1
            delay(1_000)
        }
    }
}
