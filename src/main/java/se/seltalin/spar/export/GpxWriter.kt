/*
 * Writes one track as a GPX document by writing string pieces straight to the Writer. write emits
 * the header and track name, then one trkseg per session in list order, pulling each session's
 * points through the page callback until a short page arrives. point renders each fix, fmt keeps
 * numbers locale-independent, and escape cleans the track name. Nothing is buffered beyond one
 * page, and the closing tags are written only after every session has been drained.
 */
package se.seltalin.spar.export

import java.io.Writer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import se.seltalin.spar.data.Point
import se.seltalin.spar.data.Session

/**
 * Streams one track as GPX 1.1 into an append-only Writer, paging each
 * session's points by id (after the last id of the previous page, PAGE at a
 * time); sessions are emitted as separate trksegs in order. accuracy,
 * altitude accuracy, speed and course go out as extension fields in the mm
 * namespace. The page source is a suspend callback, so export holds only one
 * page of points at a time.
 */
object GpxWriter {
    const val NS = "http://www.topografix.com/GPX/1/1"
    const val MM_NS = "https://gpx-extensions.example/gpx/1"
    const val CREATOR = "Seltalin Spår"

    /** Points fetched per page. */
    const val PAGE = 1000

    /**
     * Returns the total number of points written across all sessions. The callback must return
     * points in ascending id order, each with an id above afterId, because the next page starts
     * after the last id of the current one.
     */
    suspend fun write(
        out: Writer,
        trackName: String,
        sessions: List<Session>,
        page: suspend (sessionId: Long, afterId: Long, limit: Int) -> List<Point>,
    ): Long {
        out.write("""<?xml version="1.0" encoding="UTF-8"?>""" + "\n")
        out.write(
            """<gpx version="1.1" creator="$CREATOR" xmlns="$NS" xmlns:mm="$MM_NS">""" + "\n",
        )
        out.write("<trk>\n<name>${escape(trackName)}</name>\n")
        var wrote = 0L
        for (s in sessions) {
            out.write("<trkseg>\n")
            // Each session's paging starts from 0, so the first call asks for the points after id
            // 0.
            var afterId = 0L
            while (true) {
                val batch = page(s.id, afterId, PAGE)
                for (p in batch) point(out, p)
                wrote += batch.size
                // A page shorter than PAGE ends the session. For example, 2500 points arrive as
                // pages of 1000, 1000 and 500. A session of exactly 1000 points needs one more
                // call that returns an empty list.
                if (batch.size < PAGE) break
                afterId = batch.last().id
            }
            out.write("</trkseg>\n")
        }
        out.write("</trk>\n</gpx>\n")
        // The output is flushed but not closed, so the caller still owns the Writer.
        out.flush()
        return wrote
    }

    private fun point(out: Writer, p: Point) {
        out.write("<trkpt lat=\"${fmt(8, p.lat)}\" lon=\"${fmt(8, p.lon)}\">")
        // The ele element is written only when altitude is present. The extensions element is
        // always written because accuracy is never null.
        p.alt?.let { out.write("<ele>${fmt(2, it)}</ele>") }
        out.write("<time>${ISO.format(Instant.ofEpochMilli(p.t))}</time>")
        val ext = StringBuilder()
        ext.append("<mm:accuracy>${fmt(1, p.accuracy.toDouble())}</mm:accuracy>")
        p.altAccuracy?.let { ext.append("<mm:alt_accuracy>${fmt(1, it.toDouble())}</mm:alt_accuracy>") }
        p.speed?.let { ext.append("<mm:speed>${fmt(2, it.toDouble())}</mm:speed>") }
        p.bearing?.let { ext.append("<mm:course>${fmt(1, it.toDouble())}</mm:course>") }
        out.write("<extensions>$ext</extensions>")
        out.write("</trkpt>\n")
    }

    /** RFC3339 UTC with milliseconds. */
    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the device locale is. For example,
     * fmt(1, 3.0) gives "3.0".
     */
    private fun fmt(decimals: Int, v: Double): String =
        String.format(Locale.ROOT, "%.${decimals}f", v)

    /**
     * Replaces the five XML special characters with entities and drops control characters below
     * 0x20 other than tab, LF and CR. Only the track name passes through here.
     */
    fun escape(s: String): String = buildString {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> if (c.code >= 0x20 || c == '\t' || c == '\n' || c == '\r') append(c)
        }
    }

    /** "<name>.gpx" with ':' and '/' replaced by '_'. */
    fun shareFileName(trackName: String): String =
        trackName.replace(':', '_').replace('/', '_') + ".gpx"
}
