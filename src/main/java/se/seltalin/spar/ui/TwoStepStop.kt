/*
 * Runs a two-step stop whose shared armedAt state links two composables: Anchored arms it with the
 * current uptime and offers a disarm button, while StopNow, shown only while armed, performs the
 * stop. A LaunchedEffect keyed on the arming time clears it after five seconds, and StopNow
 * ignores taps under 300 ms after arming.
 */
package se.seltalin.spar.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import kotlinx.coroutines.delay

private const val STOP_ARMED_MS = 5000L

private const val STOP_NOW_DEAF_MS = 300L

/** Two-step stop: the first tap arms, a second tap on "Stop now" stops.
 *  Auto-disarms after 5 s. */
class TwoStepStop(
    private val onStop: () -> Unit,
    private val haptic: (HapticFeedbackType) -> Unit,
) {
    /**
     * Uptime in milliseconds at arming, or null when disarmed; as Compose state, changing it
     * recomposes both buttons.
     */
    var armedAt by mutableStateOf<Long?>(null)
    val armed: Boolean get() = armedAt != null

    /** In the anchored row: either the single Stop, or once armed, "Keep recording"
     *  as a secondary that disarms. Auto-disarms after 5 s. */
    @Composable
    fun Anchored() {
        val at = armedAt
        if (at == null) {
            PrimaryButton(
                "■ Stop",
                { armedAt = SystemClock.uptimeMillis() },
                emphasis = true,
            )
            return
        }
        // Keyed on at, so re-arming restarts the timer; disarming drops this effect from
        // composition and cancels the pending reset.
        LaunchedEffect(at) {
            delay(STOP_ARMED_MS)
            armedAt = null
        }
        SecondaryButton(
            "Keep recording",
            { armedAt = null },
            height = Dimens.primaryButton,
            textStyle = type.labelLargeEmphasized,
        )
    }

    /** The confirming Stop itself; renders only while armed. Taps within 300 ms
     *  of arming are ignored. */
    @Composable
    fun StopNow() {
        val at = armedAt ?: return
        PrimaryButton(
            "■ Stop now",
            {
                // Armed at 10000, a tap at 10250 gives 250 and does nothing; a tap at 10300 stops.
                if (SystemClock.uptimeMillis() - at >= STOP_NOW_DEAF_MS) {
                    haptic(HapticFeedbackType.Confirm)
                    // Disarms before calling onStop, so the row returns to its single Stop state.
                    armedAt = null
                    onStop()
                }
            },
            Modifier.semantics {
                liveRegion = LiveRegionMode.Polite
                stateDescription = "Goes back in 5 seconds"
            },
            emphasis = true,
        )
    }
}
