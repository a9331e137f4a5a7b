/*
 * Ends a session's stalled recording; when the end is refused, it logs, gives reject haptic
 * feedback and says that recording resumed.
 */
package se.seltalin.spar

import android.util.Log

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import se.seltalin.spar.data.RefusedException
import se.seltalin.spar.data.Session
import se.seltalin.spar.record.RecordingControl

suspend fun endStalledRecording(activity: MainActivity, session: Session, haptic: HapticFeedback) {
    try {
        RecordingControl.endStalled(activity, session.id)
        // Runs only if endStalled returned normally, so a refused end never marks the session
        // stopped.
        activity.stoppedSession = session.id
    } catch (e: RefusedException) {
        Log.i("Spar.Main", "end refused: ${e.message}")
        haptic.performHapticFeedback(HapticFeedbackType.Reject)
        activity.say("It is recording again", true)
    }
}
