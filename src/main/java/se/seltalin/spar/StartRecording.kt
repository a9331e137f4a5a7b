/*
 * Checks setup, then starts recording a track through RecordingControl, giving haptic feedback
 * either way. The setup state is published first so the UI can show what is missing. A refused
 * start is explained by asking the repository whether a session is still open.
 */
package se.seltalin.spar

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import se.seltalin.spar.data.RefusedException
import se.seltalin.spar.data.Repository
import se.seltalin.spar.record.RecordingControl
import se.seltalin.spar.record.SetupState

/** Check setup and start recording [track]; when the start is refused, tell
 *  the user whether a session is still open or the track must be picked again. */
internal suspend fun MainActivity.startRecording(
    track: Long,
    haptic: HapticFeedback,
    repo: Repository,
    setup: MutableState<SetupState>,
    notRunningS: MutableIntState,
) {
    setup.value = SetupState.check(this)
    if (!setup.value.complete) return
    try {
        // This is cleared before the start call, so it is 0 even when the start is refused.
        notRunningS.intValue = 0
        RecordingControl.start(this, track)
        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
    } catch (e: RefusedException) {
        Log.i("Spar.Main", "start refused: ${e.message}")
        haptic.performHapticFeedback(HapticFeedbackType.Reject)
        val text =
            if (repo.openSession() != null) "Stop the recording first"
            else "Pick the track again"
        say(text, true)
    }
}
