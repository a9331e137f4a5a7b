/*
 * Opens, resumes and ends recording sessions by writing to the session repository and sending
 * intents to RecordingService. start stores the open session before it launches the service, and
 * resume relies on that session already being in the database. stop hands the work to the service
 * and only ends the session itself when the service can't be started. Both endStalled and that
 * fallback end by cancelling the tick alarm, resyncing the automatic start and scheduling an
 * upload.
 */
package se.seltalin.spar.record

import android.content.Context
import android.content.Intent
import android.util.Log

import se.seltalin.spar.auto.AutoStart
import se.seltalin.spar.container
import se.seltalin.spar.data.RefusedException
import se.seltalin.spar.data.StartReason
import se.seltalin.spar.data.StopReason
import se.seltalin.spar.recovered
import se.seltalin.spar.sync.UploadJob

private const val TAG = "Spar.Control"

/** Start and stop of recording, by way of the repository and the recording service. */
object RecordingControl {
  /**
   * Opens the session this track gets, then starts the service as a foreground service. Returns the
   * id of the opened session.
   */
  suspend fun start(
    context: Context,
    trackId: Long,
    reason: StartReason = StartReason.USER,
  ): Long {
    context.recovered()
    val repo = context.container.repository
    // The session is stored before the service starts, so the service finds it open. If
    // startSession throws, no service is started; if the service start throws, the session stays
    // open.
    val sessionId =
        repo.startSession(trackId, System.currentTimeMillis(), RecordingService.bootCount(context), reason)
    Log.i(TAG, "session $sessionId opened on track $trackId; starting the service")
    // Under the platform's foreground-service rules, startForegroundService obliges the service to
    // call startForeground soon after it starts.
    context.startForegroundService(
        Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_START),
    )
    return sessionId
  }

  /** Nothing to open: the session is in the database and the service picks it up. */
  fun resume(context: Context) {
    Log.i(TAG, "resume: starting the service on the open session")
    context.startForegroundService(
        Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_START),
    )
  }

  /**
   * Ends an open session as a crash when no recorder is running. Refused while the recorder runs,
   * for stopping a running recording is the service's job.
   */
  suspend fun endStalled(context: Context, sessionId: Long) {
    // RecordingService.current is non-null while the recorder runs; ending the session is then the
    // service's job, and nothing here is touched.
    if (RecordingService.current != null) throw RefusedException("The recorder is running")
    val container = context.container
    container.repository.endSession(sessionId, StopReason.CRASH, System.currentTimeMillis())
    TickAlarm.cancel(context)
    RecordingNotification.cancel(context, RecordingNotification.ID_RECORDING_LOST)
    Log.i(TAG, "session $sessionId ended as crash")
    AutoStart.resync(context)
    UploadJob.schedule(context)
  }

  /**
   * Delivers the stop to the service. If the service cannot be started, the open session is ended
   * here instead.
   */
  suspend fun stop(context: Context, quiet: Boolean, reason: StopReason = StopReason.USER) {
    try {
      // A plain startService call can be refused with IllegalStateException when the app is in the
      // background, which is the case caught below.
      context.startService(
          Intent(context, RecordingService::class.java)
              .setAction(RecordingService.ACTION_STOP)
              .putExtra(RecordingService.EXTRA_QUIET, quiet)
              .putExtra(RecordingService.EXTRA_REASON, reason.sql),
      )
    } catch (e: IllegalStateException) {
      Log.w(TAG, "could not start the service to stop; ending directly", e)
      TickAlarm.cancel(context)
      val container = context.container
      // If openSession() returns null, nothing is open, and only the alarm, resync and upload
      // steps run.
      container.repository.openSession()?.let {
        container.repository.endSession(it.id, reason, System.currentTimeMillis())
      }
      AutoStart.resync(context)
      UploadJob.schedule(context)
    }
  }
}
