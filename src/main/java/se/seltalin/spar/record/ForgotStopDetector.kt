/*
 * Loads a running session's recent fixes, asks ForgotStopRules which signs hold, and posts a
 * reminder for each sign that is due. The shared preferences file "forgot_stop" stores, per sign,
 * when the last reminder was posted and for which session. A reminder from an earlier session
 * therefore never delays one in the current session.
 */
package se.seltalin.spar.record

import android.content.Context
import android.util.Log
import se.seltalin.spar.container
import se.seltalin.spar.data.Session

private const val TAG = "Spar.ForgotStop"

/**
 * Checks a running session for signs that the recording was forgotten, and posts a
 * reminder for each sign that holds and is due. [ignoreRepeat] reminds even when the
 * sign was already reminded of recently in this session.
 */
object ForgotStopDetector {
    suspend fun check(context: Context, session: Session, now: Long, ignoreRepeat: Boolean = false) {
        // Returns before touching the repository or preferences when reminders are switched off in
        // settings.
        if (!context.container.settings.values.value.reminders) return
        val repository = context.container.repository

        // Fixes from the last 21 minutes cover the windows of both rules.
        val fixes =
            repository
                .recentFixes(session.id, now - 21 * 60 * 1000L)
                .map {
                    ForgotStopRules.Fix(it.receivedAt, it.accuracy, it.speed)
                }
        val signsHolding = ForgotStopRules.signs(session.startedAt, fixes, now)
        if (signsHolding.isEmpty()) return

        val prefs = context.getSharedPreferences("forgot_stop", Context.MODE_PRIVATE)
        for (sign in signsHolding) {
            // Only a reminder of the same sign in this same session counts as the last one.
            val last = prefs.getLong("${sign}_at", 0L).takeIf {
                // When the stored session differs, last becomes null, which ForgotStopRules.due
                // treats as a first suspicion and answers true.
                prefs.getLong("${sign}_session", -1L) == session.id
            }
            val due = ignoreRepeat || ForgotStopRules.due(last, now)
            Log.i(TAG, "session ${session.id}: $sign holds (${fixes.size} fixes); last reminder $last -> ${if (due) "remind" else "wait"}")
            if (due) {
                RecordingNotification.postForgotStop(
                    context,
                    sign,
                    repository.track(session.trackId)?.name,
                )
                // Written only after a post, so a skipped reminder leaves the old time in place
                // and the repeat gap keeps counting from the last real post.
                prefs
                    .edit()
                    .putLong("${sign}_session", session.id)
                    .putLong("${sign}_at", now)
                    .apply()
            }
        }
    }
}
