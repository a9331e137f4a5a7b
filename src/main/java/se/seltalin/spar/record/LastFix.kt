package se.seltalin.spar.record

/**
 * The most recent usable fix the recorder has seen, and when it arrived.
 *
 * Two clocks are kept on purpose. [t] is epoch ms for display; [elapsedNs] is the
 * monotonic clock for staleness, so adjusting the wall clock does not change how old
 * the fix looks.
 */
data class LastFix(val t: Long, val accuracy: Float, val elapsedNs: Long)
