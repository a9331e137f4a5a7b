/*
 * Fetches the trakt list from the server with a bearer token and a stored ETag, turns each entry
 * into an id, title and boxes, and hands them with the local tracks to TraktRules.plan. run drives
 * the whole path: fetch on the IO dispatcher, parse, plan, then apply through the repository and
 * resync AutoStart. The ETag is kept between runs in idAuth and is written only after a 200 whose
 * body parsed, so a failed parse means a full download next time.
 */
package se.seltalin.spar.sync

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import se.seltalin.spar.auto.AutoRules
import se.seltalin.spar.auto.AutoStart
import se.seltalin.spar.container

/**
 * Pulls the caller's trakter from the server and applies them to the local tracks by the rules in [TraktRules].
 */
object TraktSync {
    private const val TAG = "Spar.Sync"

    suspend fun run(context: Context) {
        val container = context.container
        val idAuth = container.idAuth
        var answer = fetch(idAuth.accessToken(), idAuth.trakterEtag)
        // A 401 gets one retry with accessToken(true) and the same ETag; a second 401 falls to the
        // else branch and is only logged.
        if (answer.status == 401) answer = fetch(idAuth.accessToken(true), idAuth.trakterEtag)
        when (answer.status) {
            200 -> Unit // hämtad lista, resten nedan
            304 -> return
            else -> {
                Log.w(TAG, "trakter: ${answer.status}")
                return
            }
        }
        val remoteList = try {
            parse(answer.body)
        } catch (error: JSONException) {
            Log.w(TAG, "trakter: unreadable list", error)
            return
        }
        val repository = container.repository
        val locals = repository.allTracks().map {
            TraktRules.Local(it.id, it.name, it.traktId, it.traktArea, it.archived)
        }
        val plan = TraktRules.plan(remoteList, locals)
        // The repository and AutoStart are touched only when the plan holds changes; one timestamp
        // covers the whole batch.
        if (!plan.empty) repository.applyTrakter(plan, System.currentTimeMillis()).also { AutoStart.resync(context) }
        // Written even when the plan is empty, so the next request sends it as If-None-Match.
        idAuth.trakterEtag = answer.etag
        Log.i(TAG, "trakter: ${remoteList.size} listed, ${plan.create.size} new, ${plan.link.size} linked or moved, ${plan.archive.size} archived")
    }

    private class Answer(val status: Int, val body: String, val etag: String?)

    /**
     * An IOException from responseCode or reading is not caught here and leaves run. The body is
     * read only for 200, so 304 and error answers carry an empty string.
     */
    private suspend fun fetch(accessToken: String, etag: String?): Answer = withContext(Dispatchers.IO) {
        val connection = URL(TraktRules.TRAKTER).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/json")
            // villkorlig hämtning: oförändrad lista ger 304 utan kropp
            if (etag != null) connection.setRequestProperty("If-None-Match", etag)
            val status = connection.responseCode
            val body = if (status == 200) connection.inputStream.bufferedReader().use { it.readText() } else ""
            Answer(status, body, connection.getHeaderField("ETag"))
        } finally {
            // Runs in finally, so the connection is released also when reading throws.
            connection.disconnect()
        }
    }

    private fun parse(body: String): List<TraktRules.Remote> {
        val array = JSONObject(body).getJSONArray("trakter")
        // rad utan id hoppas över
        return (0 until array.length()).mapNotNull { index ->
            val remote = array.getJSONObject(index)
            // optString gives an empty string for a missing id, which takeIf turns into skipping
            // the row; a missing title falls back to the id.
            val id = remote.optString("id").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val title = remote.optString("title").takeIf { it.isNotEmpty() } ?: id
            // If the area geometry yields no boxes, a bbox of exactly four numbers becomes one
            // Box, e.g. bbox [1,2,3,4] gives Box(1.0, 2.0, 3.0, 4.0); any other length gives no
            // boxes.
            val boxes = remote.optJSONObject("area")?.let { TraktRules.boxesOf(multiPolygon(it)) }.orEmpty()
                .ifEmpty {
                    remote.optJSONArray("bbox")?.takeIf { it.length() == 4 }
                        ?.let { AutoRules.Box(it.getDouble(0), it.getDouble(1), it.getDouble(2), it.getDouble(3)) }
                        ?.let { listOf(it) }
                        ?: emptyList()
                }
            TraktRules.Remote(id, title, boxes)
        }
    }

    /** GeoJSON taget som det ges — MultiPolygon som står, Polygon som en del, andra former tomt. */
    private fun multiPolygon(geo: JSONObject): List<List<List<List<Double>>>> {
        // Missing coordinates or another type give an empty list, which sends parse to the bbox
        // fallback.
        val coordinates = geo.optJSONArray("coordinates") ?: return emptyList()
        return when (geo.optString("type")) {
            "MultiPolygon" -> (0 until coordinates.length()).map { polygon(coordinates.getJSONArray(it)) }
            "Polygon" -> listOf(polygon(coordinates))
            else -> emptyList()
        }
    }

    private fun polygon(rings: JSONArray): List<List<List<Double>>> =
        (0 until rings.length()).map { ring(rings.getJSONArray(it)) }

    /**
     * Each point becomes its list of numbers; a non-numeric value throws JSONException up to run.
     */
    private fun ring(points: JSONArray): List<List<Double>> =
        (0 until points.length()).map { index ->
            val point = points.getJSONArray(index)
            (0 until point.length()).map { point.getDouble(it) }
        }
}
