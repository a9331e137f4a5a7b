package se.seltalin.spar.data

/** A track plus its recording stats. */
data class TrackSummary(
    val track: Track,
    val sessionCount: Int,
    val pointCount: Long,
    val totalMs: Long,
)
