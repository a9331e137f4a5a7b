package se.seltalin.spar.data

/** Aggregated work time for one grid cell of one track. */
data class WorkCell(val trackId: Long, val cellLat: Long, val cellLon: Long, val minutes: Int)
