/*
 * Holds the auto-start policy as pure functions over plain values. Recent overnight positions are
 * clustered into a home point, track cells or imported boxes are rounded into capped circular
 * fences kept clear of home, and decide combines these with settings and the clock into a start,
 * skip or wait-until-seven decision. fenceHash condenses a fence set so callers can tell when it
 * changed.
 */
package se.seltalin.spar.auto

import java.time.LocalDateTime
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The rules behind auto-start. Everything here is pure functions over
 * values passed in — no storage, no platform — so the whole policy can be
 * read top to bottom and unit-tested without a device.
 */
object AutoRules {

    data class LatLon(val lat: Double, val lon: Double)

    /**
     * A grid cell that a track's session passed through.
     */
    data class Cell(val trackId: Long, val cellLat: Long, val cellLon: Long)

    /**
     * key() formats with Locale.ROOT so the decimal separator is always a dot on any device, and
     * it truncates the radius to whole metres, so a change of under a metre leaves the key
     * unchanged.
     */
    data class Fence(val id: String, val centre: LatLon, val radiusM: Double) {
        /** Deterministic identity covering the centre, so the fingerprint
         *  changes when a fence moves. */
        fun key(): String = "%s@%.5f,%.5f,%d".format(
            Locale.ROOT, id, centre.lat, centre.lon, radiusM.toLong()
        )
    }

    /** At most this many track fences are kept. */
    const val MAX_TRACK_FENCES = 99

    /**
     * One radius serves three roles: it clusters nights in learnHome, sizes the home fence, and
     * sets the keep-clear distance for track fences and the at-home check in decide.
     */
    const val HOME_RADIUS_M = 300.0
    const val HOME_NIGHTS_NEEDED = 3
    /**
     * Only the seven newest nights are clustered, so home can move once enough newer nights
     * cluster elsewhere.
     */
    const val HOME_NIGHTS_KEPT = 7

    const val CELL_LAT = 0.002   // ≈ 222 m
    const val CELL_LON = 0.004
    const val CELL_MIN_MINUTES = 5
    const val MARGIN_M = 150.0
    /**
     * This floor applies after the margin, so a single-cell box with a circumradius of about 120 m
     * gets 270 m rather than 200 m.
     */
    const val MIN_RADIUS_M = 200.0

    /** A box bigger than this (its circumradius) is dropped: it is a
     *  motorway you also drove elsewhere, not a familiar strip. */
    const val MAX_HALF_DIAGONAL_M = 1500.0

    const val RESPONSIVENESS_MS = 2 * 60 * 1000   // both senses, one knob
    const val LOITER_MS = 60 * 1000

    const val HOME_ID = "home"
    private const val TRACK_PREFIX = "track:"

    /** Great-circle distance in metres (equirectangular is fine at these
     *  scales, but haversine is exact and cheap). */
    fun distanceM(a: LatLon, b: LatLon): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * (sin(dLon / 2) * sin(dLon / 2))
        // Clamping h guards asin against rounding just above 1, which would otherwise yield NaN.
        return 6_371_000.0 * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /**
     * floor rounds down, also below zero; for example lat 59.3293 / 0.002 = 29664.65 gives row
     * 29664, and lat -0.001 gives row -1.
     */
    fun cellOf(p: LatLon): Pair<Long, Long> =
        floor(p.lat / CELL_LAT).toLong() to floor(p.lon / CELL_LON).toLong()

    private fun cellCentre(c: Cell): LatLon =
        LatLon((c.cellLat + 0.5) * CELL_LAT, (c.cellLon + 0.5) * CELL_LON)

    fun trackFenceId(trackId: Long) = TRACK_PREFIX + trackId

    /** The track id embedded in a track fence id (`track:42` →42), or null
     *  for any other fence. Both styles of track id map to one track. */
    fun trackIdOf(fenceId: String): Long? =
        if (fenceId.startsWith(TRACK_PREFIX))
            /**
             * substringBefore(':') makes a box fence id such as track:42:1 resolve to 42, the same
             * track as track:42.
             */
            fenceId.removePrefix(TRACK_PREFIX).substringBefore(':').toLongOrNull()
        else null

    data class Night(val at: Long, val where: LatLon)

    /** Home is the biggest cluster of recent nights within 300 m, once it
     *  has at least three members; its centroid. */
    fun learnHome(nights: List<Night>): LatLon? {
        val recent = nights.sortedByDescending { it.at }.take(HOME_NIGHTS_KEPT)
        /**
         * Each kept night seeds a group of every kept night within 300 m of it, itself included.
         * The first largest group wins, and because distance is measured from the seed, members
         * may lie up to 600 m apart.
         */
        val best = recent
            .map { n -> recent.filter { distanceM(it.where, n.where) <= HOME_RADIUS_M } }
            .maxByOrNull { it.size }
            ?: return null
        /**
         * For example, with seven nights of which two coincide and the rest are scattered, the
         * best group has 2 members, so home stays unknown.
         */
        if (best.size < HOME_NIGHTS_NEEDED) return null
        return LatLon(
            lat = best.map { it.where.lat }.average(),
            lon = best.map { it.where.lon }.average()
        )
    }

    /** How close home is to being known: the size of the biggest cluster
     *  among the kept nights (0..kept), for "2 of 3 nights". */
    fun homeProgress(nights: List<Night>): Int {
        val recent = nights.sortedByDescending { it.at }.take(HOME_NIGHTS_KEPT)
        // This matches best.size in learnHome for the same input, and it is 0 when there are no
        // nights.
        return recent.maxOfOrNull { n -> recent.count { distanceM(it.where, n.where) <= HOME_RADIUS_M } } ?: 0
    }

    /** Round a box out to a disc around its centre, or null when the box is
     *  too big or the disc would reach into home. */
    private fun circle(id: String, box: Box, home: LatLon?): Fence? {
        val centre = LatLon((box.s + box.n) / 2, (box.w + box.e) / 2)
        // Half the diagonal from centre to corner = circumradius.
        val halfDiag = distanceM(centre, LatLon(box.n, box.e))
        if (halfDiag > MAX_HALF_DIAGONAL_M) return null

        // For example, a 900 m half-diagonal gives 1050 m, while a 30 m one is raised to 200 m.
        val radius = max(halfDiag + MARGIN_M, MIN_RADIUS_M)

        // Keep well clear of home — by edge distance, not centre.
        if (home != null && distanceM(centre, home) < HOME_RADIUS_M + radius) return null
        return Fence(id, centre, radius)
    }

    data class Box(val w: Double, val s: Double, val e: Double, val n: Double)

    /** Fences for the tracks in `lastUsed`. A track with imported boxes gets
     *  one fence per box; any other track gets one fence around the bounding
     *  box of its cells that lie away from home. */
    fun trackFences(
        cells: List<Cell>,
        home: LatLon?,
        lastUsed: Map<Long, Long>,
        traktBoxes: Map<Long, List<Box>> = emptyMap()
    ): List<Fence> {
        /**
         * Tracks in lastUsed with at least one imported box take the box path only, so their cells
         * are ignored.
         */
        val imported = traktBoxes.filterKeys { it in lastUsed && traktBoxes[it].orEmpty().isNotEmpty() }
        /**
         * Cells within 300 m of home are dropped before boxing. The box runs from the lowest cell
         * index to the highest index plus one, so it covers whole cells.
         */
        val fromCells = cells
            .filter { it.trackId in lastUsed && it.trackId !in imported }
            // Keep clear of home.
            .filter { home == null || distanceM(cellCentre(it), home) > HOME_RADIUS_M }
            .groupBy { it.trackId }
            .mapNotNull { (trackId, group) ->
                circle(
                    trackFenceId(trackId),
                    Box(
                        w = group.minOf { it.cellLon } * CELL_LON,
                        s = group.minOf { it.cellLat } * CELL_LAT,
                        e = (group.maxOf { it.cellLon } + 1) * CELL_LON,
                        n = (group.maxOf { it.cellLat } + 1) * CELL_LAT
                    ),
                    home
                )
            }
        /**
         * A lone box keeps the plain track id, and several boxes get :index suffixes. The cap then
         * keeps the most recently used fences, ties broken by id, and the result is re-sorted by
         * id.
         */
        val fromTrakt = imported.flatMap { (trackId, boxes) ->
            boxes.mapIndexedNotNull { i, box ->
                circle(
                    if (boxes.size == 1) trackFenceId(trackId) else "${trackFenceId(trackId)}:$i",
                    box,
                    home
                )
            }
        }
        // Stay under the cap by dropping the tracks used longest ago.
        return (fromCells + fromTrakt)
            .sortedWith(compareByDescending<Fence> { lastUsed[trackIdOf(it.id)] ?: 0L }.thenBy { it.id })
            .take(MAX_TRACK_FENCES)
            .sortedBy { it.id }
    }

    /**
     * The home fence uses the same 300 m radius that decide treats as being at home.
     */
    fun homeFence(home: LatLon) = Fence(HOME_ID, home, HOME_RADIUS_M)

    /** The fingerprint of a geofence set: order-independent and
     *  centre-aware (same ids, points moved ⇒ differs). */
    fun fenceHash(fences: List<Fence>): String =
        fences.sortedBy { it.id }.joinToString(";") { it.key() }.hashCode().toString()

    sealed interface Decision {
        data class Start(val trackId: Long) : Decision
        data class Skip(val why: String) : Decision
        /** Before work hours: start at seven instead. */
        data class AtSeven(val trackId: Long) : Decision
    }

    /**
     * May auto-start fire now? The track is the most recently used of
     * `trackIds`; every condition must hold for a start.
     */
    fun decide(
        now: LocalDateTime,
        trackIds: List<Long>,
        lastUsed: Map<Long, Long>,
        enabled: Boolean,
        home: LatLon?,
        where: LatLon?,
        sessionOpen: Boolean,
        setupComplete: Boolean
    ): Decision {
        // The track is chosen before any check, but it is used only once the earlier skips pass.
        // Ids absent from lastUsed are ignored.
        val trackId = trackIds.filter { it in lastUsed }.maxByOrNull { lastUsed.getValue(it) }
        // The checks run in order and the first one that fails supplies the reason, so reordering
        // them changes which reason is reported.
        if (!enabled) return Decision.Skip("auto-start is off")
        if (trackId == null) return Decision.Skip("no known track for ${trackIds.joinToString()}")
        if (home == null) return Decision.Skip("home not known yet")
        // An unknown position does not count as being at home.
        if (where != null && distanceM(where, home) <= HOME_RADIUS_M) return Decision.Skip("at home")
        if (sessionOpen) return Decision.Skip("a session is open")
        // AtSeven is returned before setupComplete is checked.
        if (WorkHours.beforeWorkHours(now)) return Decision.AtSeven(trackId)
        if (!WorkHours.inWorkHours(now)) return Decision.Skip("after 17:00")
        if (!setupComplete) return Decision.Skip("setup incomplete")
        return Decision.Start(trackId)
    }
}
