/*
 * Pushes pending track deletes and unuploaded tracks to the server in the background. schedule
 * queues a persisted JobScheduler job that needs any network, and onStartJob launches run on a
 * shared IO scope and reports back through jobFinished. run holds a mutex while it calls
 * TraktSync, sends each pending delete and then each unuploaded track. Each send is one HTTP call
 * through request, retried once with a fresh token. Each outcome folds into a Result, and only
 * LATER or an unexpected exception makes the job reschedule.
 *
 * The file-private TAG is the log tag of sync code.
 */
package se.seltalin.spar.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import se.seltalin.spar.container
import se.seltalin.spar.record.RecordingNotification

private const val TAG = "Spar.Sync"

/**
 * Pushes unuploaded tracks to Fältkarta as a persisted JobScheduler job that
 * waits for a network connection. Only scheduled while signed in.
 *
 * Tracks ship as GPX, streamed from the repository (a long drive is a large
 * file), and are marked uploaded once the server accepts them.
 */
class UploadJob : JobService() {

    /**
     * Returning true tells the scheduler the work continues on the coroutine, so jobFinished must
     * be reached on every path. The catch below covers exceptions other than the IOException and
     * sign-in errors that run handles itself.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            val reschedule = try {
                run(applicationContext) == Result.LATER
            } catch (e: Exception) {
                Log.e(TAG, "upload failed", e)
                true // unexpected (DB locked, disk…): try again rather than drop it
            }
            // reschedule is true only for LATER or an unexpected exception. DONE and SIGN_IN end
            // the job, so a signed-out account is not retried by the scheduler.
            jobFinished(params, reschedule)
        }
        return true
    }

    /**
     * Returning true asks the scheduler to run the job again when the system stops it early, for
     * example when the network requirement is lost.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    enum class Result {
        /** the backlog was processed */
        DONE,
        /** no connection or the network went away: try again later */
        LATER,
        /** not signed in, or the account has to sign in again */
        SIGN_IN,
    }

    companion object {
        private const val TAG = "Spar.Sync"

        private const val JOB_ID = 41
        /**
         * SupervisorJob keeps one failed launch from cancelling the scope, so later job starts can
         * still launch into it.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val lock = Mutex()

        /** Schedules the upload job. No-op while signed out. */
        fun schedule(context: Context) {
            if (!context.container.idAuth.signedIn) return
            // Scheduling with the same JOB_ID replaces a pending job instead of adding a second
            // one. After jobFinished(params, true), retries back off exponentially from 30
            // seconds: about 30 s, then 60 s, then 120 s.
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, UploadJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(TimeUnit.SECONDS.toMillis(30), JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build()
            context.getSystemService(JobScheduler::class.java).schedule(job)
        }

        /** Drains the backlog: pending deletions first, then uploads. Runs are
         *  serialized by a lock, so a concurrent call waits its turn. */
        suspend fun run(context: Context): Result = lock.withLock {
            val container = context.container
            val auth = container.idAuth
            // The early returns below leave the withLock block non-locally, and withLock still
            // releases the mutex on the way out.
            try {
                if (!auth.signedIn) return Result.SIGN_IN

                // Trakt sync first, then the deletes and uploads below.
                TraktSync.run(context)

                // Counts refusals across both loops. Any refusal records an error instead of a
                // success at the end.
                var refused = 0
                // Pending deletes ship before the uploads. A refused delete is
                // removed from the queue as well, so it never blocks the ones
                // behind it.
                for (id in auth.getPendingDeletes()) {
                    // A LATER here stops before any upload, so the remaining deletes stay queued.
                    when (val outcome = send(context, id, delete = true)) {
                        SyncRules.Outcome.DONE -> auth.removePendingDelete(id)
                        SyncRules.Outcome.LATER -> return Result.LATER
                        else -> {
                            refused++
                            auth.removePendingDelete(id)
                            Log.w(TAG, "delete of track $id: $outcome")
                        }
                    }
                }
                val ids = container.repository.unuploadedTracks()
                for (id in ids) {
                    when (send(context, id, delete = false)) {
                        SyncRules.Outcome.DONE -> Unit
                        // Network went away mid-backlog: stop, the rest waits for
                        // the next run rather than failing track by track.
                        SyncRules.Outcome.LATER -> return Result.LATER
                        // One refused track never blocks the rest. It stays
                        // unuploaded, so the next run retries it.
                        else -> refused++
                    }
                }
                // Success is recorded only when neither loop had a refusal. One refused delete and
                // no refused uploads still records "refused 1 track".
                if (refused > 0) {
                    auth.recordError("Fältkarta refused $refused ${if (refused == 1) "track" else "tracks"}")
                } else {
                    auth.recordOk(System.currentTimeMillis())
                    RecordingNotification.cancel(context, RecordingNotification.ID_SIGN_IN)
                }
                // ids.size counts every track tried, refused ones included: 5 tracks with 2
                // refused logs "5 sent, 2 refused".
                Log.i(TAG, "upload: ${ids.size} sent, $refused refused")
                return Result.DONE
            } catch (e: IdAuth.SignInNeeded) {
                auth.recordError("Sign in again to sync")
                RecordingNotification.postSignInNeeded(context)
                return Result.SIGN_IN
            } catch (e: IOException) {
                // No connection, connect timeout, half-open socket: the network
                // dropped mid-request. Come back when it's there.
                Log.w(TAG, "upload: no connection", e)
                return Result.LATER
            }
        }

        /** PUT or DELETE one track, self-healing a stale token with one refetch;
         *  a second 401 means the account is dead, not the cache. */
        private suspend fun send(context: Context, trackId: Long, delete: Boolean): SyncRules.Outcome {
            val auth = context.container.idAuth
            // The second request, with accessToken(true), runs only when the first came back
            // UNAUTHORIZED. A normal send makes one request, and a stale token makes two.
            var outcome = request(context, trackId, delete, auth.accessToken())
            if (outcome == SyncRules.Outcome.UNAUTHORIZED)
                outcome = request(context, trackId, delete, auth.accessToken(true))
            // Every other outcome, refusals included, goes back to run to decide.
            if (outcome == SyncRules.Outcome.UNAUTHORIZED) throw IdAuth.SignInNeeded()
            return outcome
        }

        private suspend fun request(context: Context, trackId: Long, delete: Boolean, token: String): SyncRules.Outcome =
            withContext(Dispatchers.IO) {
                val repository = context.container.repository
                val conn = URL(SyncRules.trackUrl(trackId)).openConnection() as HttpURLConnection
                // size stays 0 for DELETE. For PUT it takes the count writeGpx returns, which
                // setUploaded stores.
                var size = 0L
                try {
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 60_000
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    if (delete) {
                        conn.requestMethod = "DELETE"
                    } else {
                        conn.requestMethod = "PUT"
                        conn.doOutput = true
                        // Streamed, not buffered: a long drive is megabytes.
                        conn.setChunkedStreamingMode(65536)
                        conn.setRequestProperty("Content-Type", "application/gpx+xml")
                        // use flushes and closes the writer, so the whole body is written before
                        // responseCode is read.
                        conn.outputStream.writer().buffered().use {
                            size = repository.writeGpx(trackId, it)
                        }
                    }

                    val code = conn.responseCode // also sends the request
                    val outcome = SyncRules.outcome(code, delete)
                    // Only an accepted PUT marks the track uploaded. A refused one stays
                    // unuploaded for the next run.
                    if (outcome == SyncRules.Outcome.DONE && !delete) {
                        repository.setUploaded(trackId, System.currentTimeMillis(), size)
                    }
                    Log.i(TAG, "${if (delete) "DELETE" else "PUT"} track $trackId ($size points): $code $outcome")
                    return@withContext outcome
                } finally {
                    // Runs on every path, including when writeGpx or responseCode throws an
                    // IOException that run turns into LATER.
                    conn.disconnect()
                }
            }
    }
}
