package se.seltalin.spar.data

// Ett spår. archived = mjuk borttagning. min/max lat/lon = spårets bbox.
data class Track(
    val id: Long = 0,
    val name: String,
    /** Unix-ms. */
    val createdAt: Long,
    /** Unix-ms. */
    val lastUsedAt: Long,
    val archived: Boolean = false,
    val minLat: Double? = null,
    val minLon: Double? = null,
    val maxLat: Double? = null,
    val maxLon: Double? = null,
    /** Unix-ms för senaste GPX-sparning. NULL = ej sparad. */
    val gpxSavedAt: Long? = null,
    /** Antal punkter vid senaste GPX-sparningen. */
    val gpxSavedPoints: Long? = null,
    /** Unix-ms för senaste uppladdning. */
    val uploadedAt: Long? = null,
    /** Antal punkter vid senaste uppladdningen. */
    val uploadedPoints: Long? = null,
    /** Traktens id. */
    val traktId: String? = null,
    /** Traktens område. */
    val traktArea: String? = null,
)
