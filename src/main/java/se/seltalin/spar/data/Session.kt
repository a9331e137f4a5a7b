package se.seltalin.spar.data

// En START..STOP-period. stopReason NULL = öppen session.
data class Session(
    val id: Long = 0,
    val trackId: Long,
    val startedAt: Long,
    val endedAt: Long? = null,
    val bootCount: Int? = null,
    val stopReason: StopReason? = null,
    val pointCount: Int = 0,
    val startReason: StartReason? = null,
)
