/*
 * Holds the satellite used and in-view counts, built from one GNSS status snapshot by count.
 */
package se.seltalin.spar.location

/**
 * GNSS satellite counters.
 */
data class Satellites(
    /** Satellites used in the current fix. */
    val used: Int,
    /** Satellites currently in view (unique constellation+svid pairs). */
    val inView: Int,
) {
    companion object {
        /**
         * Collapse per-satellite GnssStatus entries into the counters.
         * A satellite reported more than once counts once; it is used if
         * any of its entries was used in the fix.
         */
        fun count(constellations: IntArray, svids: IntArray, usedInFix: BooleanArray): Satellites {
            val pairs = HashMap<Long, Boolean>()
            for (i in constellations.indices) {
                // Constellation fills the high 32 bits, and the mask stops a negative svid from
                // sign-extending over it. For example, (1, 5) keys as 0x100000005.
                val key = (constellations[i].toLong() shl 32) or
                    (svids[i].toLong() and 0xffffffffL)
                // Used flags are ORed together, so entries (1, 5, false) then (1, 5, true) count
                // once, as used. svids and usedInFix must be at least as long as constellations.
                pairs[key] = (pairs[key] ?: false) || usedInFix[i]
            }
            var used = 0
            for (seen in pairs.values) if (seen) used++
            return Satellites(used, pairs.size)
        }
    }
}
