package se.seltalin.spar.data

/** A fix reduced to received_at, accuracy and speed. */
data class RecentFix(val receivedAt: Long, val accuracy: Float, val speed: Float?)
