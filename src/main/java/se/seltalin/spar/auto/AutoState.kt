/*
 * Persists auto-mode state in a private SharedPreferences file: a rolling list of recent night
 * positions, a learned or manually set home point, a geofence hash, an availability flag and a
 * stored track id. Nights are kept as one semicolon-separated string of "time,lat,lon" records.
 * Each writer commits synchronously and then rebuilds the Home snapshot through readHome, so
 * collectors of home see the committed values.
 */
package se.seltalin.spar.auto

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Home and night state kept in plain SharedPreferences. */
class AutoState(context: Context) {

    private val prefs = context.getSharedPreferences("auto", Context.MODE_PRIVATE)
    /**
     * This is seeded from disk at construction; it works because property initialisers run in
     * order, so prefs is already set when readHome runs.
     */
    private val _home = MutableStateFlow(readHome())
    val home: StateFlow<Home> = _home.asStateFlow()

    data class Home(
        val home: AutoRules.LatLon?,
        val manual: Boolean,
        val nightsAgreeing: Int,
        val fencesAvailable: Boolean
    )

    private fun readHome(): Home {
        // Coordinates are stored as strings; if either one is missing or unparsable, home is null.
        val lat = prefs.getString(KEY_HOME_LAT, null)?.toDoubleOrNull()
        val lon = prefs.getString(KEY_HOME_LON, null)?.toDoubleOrNull()
        return Home(
            home = if (lat != null && lon != null) AutoRules.LatLon(lat, lon) else null,
            manual = prefs.getBoolean(KEY_HOME_MANUAL, false),
            nightsAgreeing = AutoRules.homeProgress(nights()),
            fencesAvailable = prefs.getBoolean(KEY_FENCES_AVAILABLE, true)
        )
    }

    /**
     * An absent or empty value yields no nights: splitting gives one empty piece, which fails the
     * three-field check.
     */
    fun nights(): List<AutoRules.Night> = prefs.getString(KEY_NIGHTS, "")!!.split(';')
        .mapNotNull { s ->
            val p = s.split(',')
            // Malformed records are dropped one by one instead of failing the whole list.
            if (p.size != 3) null else runCatching {
                AutoRules.Night(p[0].toLong(), AutoRules.LatLon(p[1].toDouble(), p[2].toDouble()))
            }.getOrNull()
        }

    fun addNight(n: AutoRules.Night) {
        // Keeps the seven latest records by time; a record with a duplicate timestamp is kept
        // beside the existing one, not merged with it.
        val kept = (nights() + n).sortedBy { it.at }.takeLast(AutoRules.HOME_NIGHTS_KEPT)
        val e = prefs.edit().putString(
            KEY_NIGHTS, kept.joinToString(";") { "${it.at},${it.where.lat},${it.where.lon}" }
        )
        // Learning never overwrites a manual home. When learnHome returns null, the previously
        // stored home stays in place.
        if (!prefs.getBoolean(KEY_HOME_MANUAL, false)) {
            AutoRules.learnHome(kept)?.let {
                e.putString(KEY_HOME_LAT, it.lat.toString())
                    .putString(KEY_HOME_LON, it.lon.toString())
            }
        }
        // commit is synchronous, so readHome below sees the new values.
        e.commit()
        _home.value = readHome()
    }

    fun setHome(where: AutoRules.LatLon?) {
        prefs.edit().apply {
            if (where == null) {
                // Clearing the home returns to learned mode and relearns at once from the stored
                // nights.
                remove(KEY_HOME_LAT); remove(KEY_HOME_LON); putBoolean(KEY_HOME_MANUAL, false)
                AutoRules.learnHome(nights())?.let {
                    putString(KEY_HOME_LAT, it.lat.toString())
                    putString(KEY_HOME_LON, it.lon.toString())
                }
            } else {
                putString(KEY_HOME_LAT, where.lat.toString())
                putString(KEY_HOME_LON, where.lon.toString())
                putBoolean(KEY_HOME_MANUAL, true)
            }
        }.commit()
        _home.value = readHome()
    }

    /** Stores whether geofences are available; refreshes [home] only when it changes. */
    fun setFencesAvailable(ok: Boolean) {
        // The stored default of true matches readHome's default, so setting true on an unset flag
        // writes nothing.
        if (prefs.getBoolean(KEY_FENCES_AVAILABLE, true) == ok) return
        prefs.edit().putBoolean(KEY_FENCES_AVAILABLE, ok).commit()
        _home.value = readHome()
    }

    /**
     * Assigning null removes the key, because putString with null acts as remove.
     */
    var fenceHash: String?
        get() = prefs.getString(KEY_FENCE_HASH, null)
        set(v) { prefs.edit().putString(KEY_FENCE_HASH, v).commit() }

    /**
     * Returns -1 when no value has been stored.
     */
    var sevenTrack: Long
        get() = prefs.getLong(KEY_SEVEN_TRACK, -1)
        set(v) { prefs.edit().putLong(KEY_SEVEN_TRACK, v).commit() }

    private companion object {
        const val KEY_NIGHTS = "nights"
        const val KEY_HOME_LAT = "home_lat"
        const val KEY_HOME_LON = "home_lon"
        const val KEY_HOME_MANUAL = "home_manual"
        const val KEY_FENCE_HASH = "fence_hash"
        const val KEY_SEVEN_TRACK = "seven_track"
        const val KEY_FENCES_AVAILABLE = "fences_available"
    }
}
