/*
 * Fetches a JSON document over HTTP at most once per interval, keeps its version code, name and
 * check time in SharedPreferences, and publishes the name through a StateFlow. The flow starts
 * from the stored prefs, so an earlier answer shows before run is called. run writes all three
 * keys together, then re-reads them through the same filter.
 */
package se.seltalin.spar.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Looks up whether a newer version of the app exists and keeps the answer in prefs.
 */
class UpdateCheck(context: Context) {

    private val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)

    /** Name of the newer version, or null if none is known. */
    private val _newer = MutableStateFlow(stored())
    val newer: StateFlow<String?> = _newer

    /** Only reports a stored version whose code is above 87. */
    private fun stored(): String? {
        val name = prefs.getString(K_NAME, null)
        return name.takeIf { name != null && prefs.getInt(K_CODE, 0) > 87 }
    }

    /** Ask — at most once per [EVERY_MS]. On failure, only a log line: the old answer stays. */
    suspend fun run(now: Long = System.currentTimeMillis()) {
        // The check time is written only after a 200 answer that parses, so a failure leaves it
        // unchanged and the next call asks again; a fresh install reads 0 and always asks.
        if (now - prefs.getLong(K_AT, 0L) < EVERY_MS) return
        try {
            val json = withContext(Dispatchers.IO) {
                val con = URL(SyncRules.LATEST).openConnection() as HttpURLConnection
                try {
                    con.connectTimeout = 15_000; con.readTimeout = 15_000
                    // A non-200 code yields null, and the elvis below returns without writing
                    // prefs.
                    if (con.responseCode != HttpURLConnection.HTTP_OK) null
                    else JSONObject(con.inputStream.bufferedReader().use { it.readText() })
                } finally { con.disconnect() }
            } ?: return
            // A missing or empty versionName is stored as null, so stored() then reports nothing
            // whatever the code is.
            val name = json.optString("versionName").ifEmpty { null }
            prefs.edit()
                .putInt(K_CODE, json.optInt("versionCode", 0))
                .putString(K_NAME, name)
                .putLong(K_AT, now)
                .apply()
            // For example, code 88 with name "x" publishes "x", while code 87 publishes null.
            _newer.value = stored()
        } catch (e: Exception) {
            Log.i("Spar.Update", "no answer from ${SyncRules.LATEST}: $e")   // keeps the app quiet, not the log
        }
    }

    companion object {
        /** Minimum time between two checks. */
        const val EVERY_MS = 6L * 60 * 60 * 1000

        /** Prefs keys. */
        private const val K_CODE = "code"
        private const val K_NAME = "name"
        private const val K_AT = "checked_at"
    }
}
