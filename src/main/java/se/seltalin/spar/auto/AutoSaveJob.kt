/*
 * Exports stored tracks that have not yet been written to the user's chosen GPX folder, as a
 * one-shot JobScheduler job. schedule() enqueues the job with a one-minute override deadline.
 * onStartJob launches run() on a shared IO coroutine scope and reports completion when run() ends.
 * run() reads the current settings, saves each pending track through GpxSaver, logs the tally to
 * AutoLog, and then either posts or clears a failure notification.
 */
package se.seltalin.spar.auto

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import se.seltalin.spar.export.GpxSaver
import se.seltalin.spar.container
import se.seltalin.spar.record.RecordingNotification

/**
 * One JobScheduler job (override deadline 1 min) that exports every saved
 * track not yet on disk to the configured GPX folder.
 */
class AutoSaveJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // The work runs off the main thread; returning true below tells the system the job keeps
        // going until jobFinished is called.
        scope.launch {
            try {
                run(applicationContext)
            } finally {
                // This sits in finally so the job is always released, even when run throws; false
                // asks for no reschedule.
                jobFinished(params, false)
            }
        }
        return true
    }

    /**
     * Returning true asks JobScheduler to reschedule if the system stops the job early; the
     * launched coroutine is not cancelled here.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 40
        /**
         * The scope lives in the companion so it outlasts any single service instance, and
         * SupervisorJob keeps one failed launch from cancelling the others.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun schedule(context: Context) {
            // Reusing the fixed JOB_ID means a second schedule call replaces any pending job
            // instead of queuing another.
            val info = JobInfo.Builder(JOB_ID, ComponentName(context, AutoSaveJob::class.java))
                .setOverrideDeadline(TimeUnit.MINUTES.toMillis(1))
                .build()
            context.getSystemService(JobScheduler::class.java).schedule(info)
        }

        suspend fun run(context: Context) {
            val settings = context.container.settings.values.value
            val folder = settings.gpxFolder?.let(Uri::parse)
            // Auto-save needs both the switch on and a folder; a null folder string skips all the
            // work.
            if (!settings.autoSave || folder == null) {
                AutoLog.add(context, "auto-save: off")
                return
            }
            val pending = context.container.repository.unsavedTracks()
            var failed = 0
            for (id in pending) {
                try {
                    GpxSaver.save(context, folder, id)
                } catch (e: Throwable) {
                    failed++
                    AutoLog.add(context, "auto-save: track $id failed: $e")
                }
            }
            AutoLog.add(context, "auto-save: ${pending.size - failed} of ${pending.size} saved")
            if (failed > 0) {
                RecordingNotification.postAutoSaveFailed(context, settings.gpxFolderName)
            } else {
                RecordingNotification.cancel(context, RecordingNotification.ID_AUTO_SAVE_FAILED)
            }
        }
    }
}
