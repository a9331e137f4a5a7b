/*
 * Keeps the user's settings in the private "settings" SharedPreferences and mirrors them in a
 * StateFlow of Values snapshots. Every setter goes through edit, which writes the keys and then
 * rebuilds the snapshot with read, so observers always see values after they have been clamped and
 * defaulted.
 */
package se.seltalin.spar

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Small typed-prefs wrapper over SharedPreferences with a StateFlow so the UI observes changes. */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    data class Values(
        val fixIntervalS: Int,
        val reminders: Boolean,
        val fused: Boolean,
        /** URI of the user's GPX export folder (null until set). */
        val gpxFolder: String? = null,
        /** Display name of that folder. */
        val gpxFolderName: String? = null,
        /** Auto mode: start trips automatically. */
        val autoStart: Boolean = false,
        /** Auto mode: save trips automatically. */
        val autoSave: Boolean = false,
        /** Auto mode: dry-run flag. */
        val autoDryRun: Boolean = false,
    )

    /**
     * Filled once at construction; after that only edit replaces it, so writes made to these prefs
     * by other code are not picked up here.
     */
    private val _values = MutableStateFlow(read())
    val values: StateFlow<Values> = _values.asStateFlow()

    /** Current fix interval in milliseconds. */
    val fixIntervalMs: Long get() = _values.value.fixIntervalS * 1000L

    fun setFixInterval(s: Int) = edit { putInt(KEY_INTERVAL, s) }
    fun setReminders(on: Boolean) = edit { putBoolean(KEY_REMINDERS, on) }
    fun setFused(on: Boolean) = edit { putBoolean(KEY_FUSED, on) }
    fun setAutoStart(on: Boolean) = edit { putBoolean(KEY_AUTO_START, on) }
    fun setAutoSave(on: Boolean) = edit { putBoolean(KEY_AUTO_SAVE, on) }
    fun setAutoDryRun(on: Boolean) = edit { putBoolean(KEY_AUTO_DRY_RUN, on) }
    /**
     * Both keys go into one editor and are applied together, so the URI and its display name
     * change at the same time.
     */
    fun setGpxFolder(uri: String, name: String) = edit {
        putString(KEY_GPX_FOLDER, uri)
        putString(KEY_GPX_FOLDER_NAME, name)
    }

    private fun read() = Values(
        fixIntervalS = prefs.getInt(KEY_INTERVAL, DEFAULT_INTERVAL_S)
            .takeIf { it in INTERVALS_S } ?: DEFAULT_INTERVAL_S,
        reminders = prefs.getBoolean(KEY_REMINDERS, true),
        fused = prefs.getBoolean(KEY_FUSED, false),
        gpxFolder = prefs.getString(KEY_GPX_FOLDER, null),
        gpxFolderName = prefs.getString(KEY_GPX_FOLDER_NAME, null),
        autoStart = prefs.getBoolean(KEY_AUTO_START, false),
        autoSave = prefs.getBoolean(KEY_AUTO_SAVE, false),
        autoDryRun = prefs.getBoolean(KEY_AUTO_DRY_RUN, false),
    )

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit()
        editor.block()
        editor.apply()
        // apply writes to disk in the background, but it updates the in-memory prefs at once, so
        // this read already sees the new values.
        _values.value = read()
    }

    companion object {
        /** Allowed fix intervals in seconds. */
        val INTERVALS_S = listOf(1, 5, 10, 30)
        const val DEFAULT_INTERVAL_S = 10

        private const val KEY_INTERVAL = "fix_interval_s"
        private const val KEY_REMINDERS = "reminders"
        private const val KEY_FUSED = "fused"
        private const val KEY_GPX_FOLDER = "gpx_folder"
        private const val KEY_GPX_FOLDER_NAME = "gpx_folder_name"
        private const val KEY_AUTO_START = "auto_start"
        private const val KEY_AUTO_SAVE = "auto_save"
        private const val KEY_AUTO_DRY_RUN = "auto_dry_run"
    }
}
