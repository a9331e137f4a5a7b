/*
 * Provides the great-circle distance in meters between two latitude/longitude pairs given in
 * degrees, and formats a meter count for display.
 */
@file:JvmName("SessionStatsKt")

package se.seltalin.spar.export

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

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
