/*
 * Stand-in for the track server at spar.trackvendor.example (SyncRules.TRACKS, LATEST) and
 * sync.example (TraktRules.TRAKTER), served by StandIns. It keeps the GPX bodies PUT to
 * /api/tracks/<id>.gpx and deletes them on DELETE (404 for an unknown id), serves the trakt list
 * with an ETag and 304 on a matching If-None-Match, answers those only to a bearer token that
 * SignInServer issued (401 otherwise) and at most [TrackServer.perMinute] requests a minute to one
 * account (429 beyond), and serves latest.json to anyone. The trakt list keeps trusting a token it
 * once accepted (a cached token check), while the track store asks SignInServer each time. Used by tests, which set the trakt list
 * and latest.json as the run's input and read the kept GPX back.
 */
package se.seltalin.spar.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/** The track store, the trakt list and the release note, in memory. */
class TrackServer(private val signIn: SignInServer) {
    /** GPX bodies kept, by track id. */
    val gpx = ConcurrentHashMap<Long, String>()

    /** The body of the trakt list: {"trakter": [{id, title, area (GeoJSON)}]}. */
    @Volatile var trakter = EMPTY

    /** The body of latest.json; null answers 404. */
    @Volatile var latest: String? = null

    /** Requests one account may make in a minute; null for no limit. */
    @Volatile var perMinute: Int? = null
    private val counts = ConcurrentHashMap<String, Int>()
    private val checked = ConcurrentHashMap<String, String>()

    fun reset() {
        gpx.clear(); counts.clear(); checked.clear()
        trakter = EMPTY; latest = null; perMinute = null
    }

    fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        if (method == "GET" && path == "/latest.json") return latest?.let { exchange.reply(200, it) } ?: exchange.reply(404)

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val sub = (if (path == "/api/trakter") checked[token] else null)
            ?: signIn.subOf(token)?.also { checked[token] = it }
            ?: return exchange.reply(401, "", "", "WWW-Authenticate" to "Bearer error=\"invalid_token\"")
        val limit = perMinute
        if (limit != null && counts.merge("$sub ${System.currentTimeMillis() / 60_000}", 1, Int::plus)!! > limit)
            return exchange.reply(429, "", "", "Retry-After" to "60")

        val id = Regex("/api/tracks/(\\d+)\\.gpx").matchEntire(path)?.groupValues?.get(1)?.toLong()
        when {
            method == "GET" && path == "/api/trakter" -> {
                val list = trakter
                val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(list.toByteArray())
                    .take(8).joinToString("") { "%02x".format(it) } + "\""
                val asked = exchange.requestHeaders.getFirst("If-None-Match")?.split(',')?.map(String::trim).orEmpty()
                if (etag in asked || "*" in asked) exchange.reply(304, "", "", "ETag" to etag)
                else exchange.reply(200, list, "application/json", "ETag" to etag)
            }
            id != null && method == "PUT" -> {
                val known = gpx.put(id, exchange.requestBody.readBytes().decodeToString()) != null
                exchange.reply(if (known) 200 else 201)
            }
            id != null && method == "DELETE" -> exchange.reply(if (gpx.remove(id) != null) 204 else 404)
            else -> exchange.reply(404)
        }
    }

    private companion object {
        const val EMPTY = """{"trakter":[]}"""
    }
}
