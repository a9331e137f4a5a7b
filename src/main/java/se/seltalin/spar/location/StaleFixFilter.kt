/*
 * Keeps the last accepted elapsed stamp and lets through only strictly later ones.
 */
package se.seltalin.spar.location

/**
 * Rejects fixes whose elapsed-realtime stamp does not advance past the
 * last accepted one.
 */
class StaleFixFilter(private var lastElapsedNs: Long? = null) {
    /**
     * With no prior stamp the call accepts. After that, 100 passes, a repeat 100 and then 90 fail,
     * and 101 passes.
     */
    fun accept(elapsedNs: Long): Boolean =
        if (lastElapsedNs?.let { elapsedNs <= it } == true) {
            // Equal stamps are rejected too.
            false
        } else {
            lastElapsedNs = elapsedNs
            true
        }
}
