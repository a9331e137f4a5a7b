/*
 * Sends each line to logcat and appends it, timestamped, to a text file that is rewritten in full
 * on every call and capped in length.
 */
package se.seltalin.spar.auto

import android.content.Context
import android.util.Log
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * AUTO-START's own log, kept in the app's files dir as a ring of the last [KEEP]
 * timestamped lines, and mirrored to logcat.
 */
object AutoLog {
    private const val KEEP = 300
    const val FILE = "auto.log"
    private const val TAG = "Spar.Auto"
    private val stamp: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Synchronized so concurrent read-append-write cycles cannot lose lines. With 300 lines
     * already stored, adding one drops the oldest.
     */
    @Synchronized
    fun add(context: Context, line: String) {
        Log.i(TAG, line)
        runCatching {
            val file = File(context.filesDir, FILE)
            val lines = (if (file.exists()) file.readLines() else emptyList())
                .plus("${stamp.format(LocalDateTime.now())} $line")
                .takeLast(KEEP)
            // The trailing newline ends every entry, and readLines does not return an extra empty
            // entry for it.
            file.writeText(lines.joinToString("\n", postfix = "\n"))
        }.onFailure { Log.w(TAG, "auto.log write failed", it) }
    }

    /**
     * A missing or unreadable file yields an empty list.
     */
    fun read(context: Context): List<String> =
        runCatching { File(context.filesDir, FILE).readLines() }.getOrDefault(emptyList())
}
