/*
 * Decides, from plain values, which forgot-to-stop signs hold for a newest-first list of fixes,
 * and whether a reminder is due. signs tests DRIVING and INDOORS independently and returns both,
 * one or neither. due applies the repeat gap to the time of the last reminder.
 */
package se.seltalin.spar.record

/**
 * The "forgot to stop recording" checks, pure and device-free. Each sign names
 * something a recording that is still running by mistake tends to look like.
 */
object ForgotStopRules {
    /** The newest fast fix must be at most this old. */
    const val DRIVING_FRESH_MS = 2 * 60 * 1000L

    /** Speed above which a fix counts as driving, in m/s (25 km/h). */
    const val DRIVING_SPEED_MS = 25 / 3.6f

    /** How long the streak of fast fixes must span. */
    const val DRIVING_FOR_MS = 60 * 1000L

    /** How long without a usable fix before INDOORS holds; also the minimum session age. */
    const val INDOORS_FOR_MS = 20 * 60 * 1000L

    /** Fixes at most this inaccurate count as usable. */
    const val INDOORS_ACCURACY_M = 50f

    /** Minimum gap between reminders of the same sign. */
    const val REPEAT_MS = 30 * 60 * 1000L

    enum class Sign { DRIVING, INDOORS }

    data class Fix(
        val receivedAt: Long,
        val accuracy: Float,
        val speed: Float?,
    )

    /** The signs that hold for [recent], which lists the newest fix first. */
    fun signs(
        sessionStartedAt: Long,
        recent: List<Fix>,
        now: Long,
    ): Set<Sign> {
        val signs = buildSet {
            // The streak is the run of fast fixes starting at the newest one; the first slow fix,
            // or one with null speed counted as 0, ends it.
            val fast =
                recent.takeWhile { (it.speed ?: 0f) > DRIVING_SPEED_MS }
            // Example: fast fixes received from now-30 s back to now-100 s pass, since the newest
            // is 30 s old (at most 2 min) and the span is 70 s (over 60 s); a span of exactly 60 s
            // fails.
            if (fast.isNotEmpty() && now - fast.first().receivedAt <= DRIVING_FRESH_MS &&
                fast.first().receivedAt - fast.last().receivedAt > DRIVING_FOR_MS
            ) {
                add(Sign.DRIVING)
            }

            // The guards: under 20 minutes in nothing is indoors yet, and one usable fix
            // anywhere in the window rules the sign out.
            if (now - sessionStartedAt >= INDOORS_FOR_MS &&
                recent.none {
                    // With no fixes in the list, none is true, so any session at least 20 minutes
                    // old with an empty window counts as INDOORS.
                    now - it.receivedAt < INDOORS_FOR_MS &&
                        it.accuracy <= INDOORS_ACCURACY_M
                }
            ) {
                add(Sign.INDOORS)
            }
        }

        return signs
    }

    /** Prompt on the first suspicion, then at most once per [REPEAT_MS] while it holds. */
    fun due(
        lastPostedAt: Long?,
        now: Long,
    ): Boolean = lastPostedAt == null || now - lastPostedAt >= REPEAT_MS
}
