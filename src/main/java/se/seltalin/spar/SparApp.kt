/*
 * Prepares the process when it starts: it creates the notification channels, deletes the gpx cache
 * folder on a plain thread, and starts one IO coroutine. That coroutine runs session recovery,
 * then schedules the upload job, then runs the update check. Callers await recovery to get the
 * resulting action, and any exception from those steps yields NONE instead.
 */
package se.seltalin.spar

import android.app.Application
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import se.seltalin.spar.record.RecordingNotification
import se.seltalin.spar.record.RecoveryRules
import se.seltalin.spar.record.SessionRecovery
import se.seltalin.spar.sync.UploadJob

/**
 * Process entry point:
 *  - [container] : the single app graph, created lazily on first use.
 *  - [recovery]  : session recovery started once when the process starts, followed by
 *    scheduling the upload job and running the update check.
 */
class SparApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    /**
     * Assigned in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var recovery: Deferred<RecoveryRules.Action>
        private set

    override fun onCreate() {
        super.onCreate()
        RecordingNotification.createChannels(this)
        // Cache cleanup off the main thread.
        Thread { File(cacheDir, "gpx").deleteRecursively() }.start()
        recovery = CoroutineScope(SupervisorJob() + Dispatchers.IO).async {
            try {
                val action = SessionRecovery.run(this@SparApp)
                // Runs only after recovery returns, so if recovery throws, upload scheduling and
                // the update check are skipped too.
                UploadJob.schedule(this@SparApp)
                container.updateCheck.run()
                action
            } catch (e: Exception) {
                Log.e("Spar.Recovery", "recovery failed", e)
                RecoveryRules.Action.NONE // a failed recovery falls back to no action
            }
        }
    }
}
