/*
 * Turns the location-enabled flag, the newest Fix and a clock reading into one display kind, and
 * carries the fix's accuracy, time and age plus the satellite counts alongside it. derive is the
 * only producer, and the companion thresholds set the cut-offs.
 */
package se.seltalin.spar.location

import kotlin.math.max

/**
 * Displayed location state, derived from raw observations by `derive`.
 * Carries the measurements alongside the kind.
 */
data class FixState(
    val kind: Kind,
    /** Horizontal accuracy in meters; null unless a fix has arrived. */
    val accuracy: Float? = null,
    val satellites: Satellites? = null,
    /** Time of the last fix; null if none. */
    val lastFixTime: Long? = null,
    /** How old the last fix is (ms); null if none. */
    val lastFixAgeMs: Long? = null,
) {
    enum class Kind {
        /** Location is disabled. */
        LOCATION_OFF,

        /** Enabled, but no fix delivered yet. */
        SEARCHING,

        /** Fresh and accurate enough to trust the numbers. */
        READY,

        /** A fix exists but it is coarse or old. */
        POOR,

        /** Last fix is past the lost threshold: treat location as unknown. */
        LOST,
    }

    companion object {
        /** Default last-fix age (ms) up to which a fix can still be `READY`. */
        const val SCREEN_FRESH_MS = 5_000L

        /** Accuracy at or tighter than which a fix is `READY`; beyond it POOR. */
        const val READY_ACCURACY_M = 30f

        /** Beyond this age (ms) the fix is surfaced as lost, not merely stale. */
        const val LOST_AFTER_MS = 2 * 60_000L

        /**
         * Derive the displayed state from raw observations. `nowElapsedNs`
         * must share the timebase of Fix.elapsedNs.
         */
        fun derive(
            locationEnabled: Boolean,
            lastFix: Fix?,
            satellites: Satellites?,
            nowElapsedNs: Long,
            freshMs: Long = SCREEN_FRESH_MS,
        ): FixState {
            // Disabled location wins over any fix. Only the satellite counts pass through, and the
            // fix fields stay null.
            if (!locationEnabled) return FixState(Kind.LOCATION_OFF, satellites = satellites)
            if (lastFix == null) return FixState(Kind.SEARCHING, satellites = satellites)

            // The nanosecond difference is truncated to whole ms and clamped at 0, so a fix
            // stamped after now reads as age 0. For example, 5,000,999,999 ns gives 5000 ms, which
            // is still fresh at the default.
            val ageMs = max(0L, (nowElapsedNs - lastFix.elapsedNs) / 1_000_000L)
            val kind = when {
                // LOST is tested first, so an age of 200,000 ms is LOST whatever the accuracy or
                // freshMs.
                ageMs > LOST_AFTER_MS -> Kind.LOST
                // Both limits are inclusive: 5000 ms at 30 m is READY, while 10,000 ms at 10 m or
                // 2000 ms at 31 m falls to POOR.
                ageMs <= freshMs && lastFix.accuracy <= READY_ACCURACY_M -> Kind.READY
                else -> Kind.POOR
            }
            return FixState(
                kind = kind,
                accuracy = lastFix.accuracy,
                satellites = satellites,
                lastFixTime = lastFix.t,
                lastFixAgeMs = ageMs,
            )
        }
    }
}
