/*
 * Summarises a recording from its points, fed in time order. Accumulator counts gaps between
 * consecutive timestamps, keeps every accuracy for the median, and adds path length between the
 * mean positions of consecutive 30-second windows. Callers call add for each point and then finish
 * exactly once. of wraps that sequence for a whole stream.
 */
package se.seltalin.spar.export

import se.seltalin.spar.data.Point
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Export-screen numbers for a whole track. Distance is computed as the path
 * length through the mean position of each WINDOW_MS window.
 */
data class SessionStats(
    val durationMs: Long,
    val points: Int,
    val medianAccuracy: Float?,
    val worstAccuracy: Float?,
    val gaps: Int,
    val longestGapMs: Long,
    val distanceM: Double,
) {
    companion object {
        /** A step between fixes longer than this is a gap. */
        const val GAP_MS = 2 * 60_000L

        /** 30 s: averaging window for the distance estimate. */
        const val WINDOW_MS = 30_000L

        /** Stats over a whole sequence of points. */
        fun of(startedAt: Long, endedAt: Long, points: Sequence<Point>): SessionStats =
            Accumulator(startedAt).apply { for (p in points) add(p) }.finish(endedAt)
    }

    /** Incremental accumulator — feed points one at a time, finish once. */
    class Accumulator(private val startedAt: Long) {
        /**
         * Every accuracy is kept because the median needs the full sorted list, so memory grows
         * with the number of points.
         */
        private val accuracies = ArrayList<Float>()
        private var gaps = 0
        private var longestGap = 0L
        /**
         * Starting from startedAt means the wait before the first fix counts as a gap.
         */
        private var prevT = startedAt
        private var sumLat = 0.0
        private var sumLon = 0.0
        private var pointCount = 0
        private var window = Long.MIN_VALUE
        private var prevMean: Pair<Double, Double>? = null
        private var distance = 0.0

        fun add(p: Point) {
            accuracies += p.accuracy
            gap(p.t - prevT)
            // prevT never moves backwards, so an out-of-order fix gives a negative step that is
            // never counted as a gap.
            prevT = maxOf(prevT, p.t)
            // The window index is relative to startedAt. For example, an offset of 29999 ms gives
            // 0, 30000 ms gives 1, and -1 ms gives -1.
            val w = Math.floorDiv(p.t - startedAt, WINDOW_MS)
            // Long.MIN_VALUE makes the first point close an empty window, which does nothing. Any
            // change of index closes the current window, even a return to an earlier index.
            if (w != window) closeWindow()
            window = w
            sumLat += p.lat
            sumLon += p.lon
            pointCount++
        }

        private fun gap(ms: Long) {
            // Only a step strictly longer than two minutes counts as a gap.
            if (ms > GAP_MS) gaps++
            if (ms > longestGap) longestGap = ms
        }

        private fun closeWindow() {
            val n = pointCount
            if (n == 0) return
            val mean = sumLat / n to sumLon / n
            // Distance grows by one leg between consecutive window means. The first window only
            // sets prevMean, and windows with no points are bridged by a single leg.
            prevMean?.let { (lat, lon) -> distance += haversineM(lat, lon, mean.first, mean.second) }
            prevMean = mean
            sumLat = 0.0
            sumLon = 0.0
            pointCount = 0
        }

        fun finish(endedAt: Long): SessionStats {
            closeWindow()
            // The time from the last fix to endedAt can also count as a gap.
            gap(endedAt - prevT) // trailing gap up to the stop — part of longest gap
            val sorted = accuracies.sorted()
            // Even counts average the two middle values, so [3, 5, 8, 10] gives 6.5. No points
            // gives null.
            val median = when {
                sorted.isEmpty() -> null
                sorted.size % 2 == 1 -> sorted[sorted.size / 2]
                else -> (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2f
            }
            return SessionStats(
                durationMs = maxOf(0L, endedAt - startedAt),
                points = accuracies.size,
                medianAccuracy = median,
                worstAccuracy = sorted.lastOrNull(),
                gaps = gaps,
                longestGapMs = longestGap,
                distanceM = distance,
            )
        }
    }
}

/*
 * Provides the great-circle distance in meters between two latitude/longitude pairs given in
 * degrees, and formats a meter count for display.
 */
private const val EARTH_RADIUS_M = 6_371_008.8

/** Great-circle distance in meters. */
fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) *
        cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    // a is the haversine of the central angle; 2·asin(√a) turns it into radians, scaled here by
    // the mean Earth radius.
    return 2 * EARTH_RADIUS_M * asin(sqrt(a))
}

/** "412 m" under a kilometer, "18.2 km" from there. */
fun distanceText(m: Double): String =
    if (m < 1000) "${m.roundToLong()} m"
    else String.format(Locale.ROOT, "%.1f km", m / 1000.0)
