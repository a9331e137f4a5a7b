/*
 * Sets up three notification channels and builds every notification the app shows: the quiet
 * ongoing one for the recording service, alerts for stops, restarts and forgotten recordings,
 * messages from automatic start and stop, and the sync sign-in request. Every post goes through
 * notify with one of the ID_ constants, so a new post under the same id replaces the old one, and
 * cancel removes it. Tap targets are PendingIntents to MainActivity or RecordingService, kept
 * apart by the RC_ request codes, because intents that differ only in extras count as the same
 * PendingIntent. createChannels must have run before anything is posted on a channel.
 */
package se.seltalin.spar.record

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import se.seltalin.spar.MainActivity
import se.seltalin.spar.R

/** The app's notification channels and the notifications posted on them. */
object RecordingNotification {
  /**
   * Once a channel is created, the app can't change its importance or sound, so changing those
   * takes a new id, with the old one added to OLD_CHANNELS.
   */
  const val CHANNEL_RECORDING = "recording_quiet"
  const val CHANNEL_ALERTS = "alerts"
  const val ID_ONGOING = 1
  const val ID_STOPPED = 2
  /**
   * postRecordingLost and postRebootStopped both post under ID_RECORDING_LOST, so each replaces
   * the other; RecordingControl.endStalled cancels it.
   */
  const val ID_RECORDING_LOST = 3
  // Different ids, for a driving alert and an indoors alert are not the same alert.
  const val ID_FORGOT_DRIVING = 4
  const val ID_FORGOT_INDOORS = 5

  // Old channel ids, deleted when the channels are created.
  private val OLD_CHANNELS = listOf("recording", "recording_v2")

  fun createChannels(context: Context) {
    val nm = context.getSystemService(NotificationManager::class.java)!!
    // Deleting an id that doesn't exist does nothing, so this runs on every call. Creating an
    // existing channel again keeps the user's settings for it.
    for (id in OLD_CHANNELS) nm.deleteNotificationChannel(id)
    nm.createNotificationChannel(
        NotificationChannel(
                CHANNEL_RECORDING,
                "Recording",
                NotificationManager.IMPORTANCE_LOW,
            )
            .apply {
              description = "Shown, quietly, while recording"
              setSound(null, null)
              enableVibration(false)
              setShowBadge(false)
              // Hidden on the lock screen; ongoing() sets the same visibility on the notification
              // itself.
              lockscreenVisibility = Notification.VISIBILITY_SECRET
            },
    )
    nm.createNotificationChannel(
        NotificationChannel(CHANNEL_ALERTS, "Alerts", NotificationManager.IMPORTANCE_DEFAULT).apply {
          description = "Recording stopped, reminders, Drive sign-in"
        },
    )
    nm.createNotificationChannel(
        NotificationChannel(CHANNEL_AUTO, "Automatic start and stop", NotificationManager.IMPORTANCE_DEFAULT).apply {
          description = "Stopped when you drove off, or a start it could not make"
        },
    )
  }

  /** The ongoing notification while recording; its Stop action is delivered to the service. */
  fun ongoing(context: Context, trackName: String, startedAt: Long, fixLine: String): Notification {
    // Same request code and intent as stopIntent(), so both return the same PendingIntent. It
    // carries no quiet or reason extras, unlike the intent from RecordingControl.stop.
    val stopIntent =
        PendingIntent.getService(
            context,
            RC_STOP,
            Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    val openApp =
        PendingIntent.getActivity(
            context,
            RC_OPEN,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    // Built here but not posted. The elapsed time is read when it is built, so the text only
    // changes when the caller rebuilds and posts it again; setOnlyAlertOnce keeps those reposts
    // silent.
    return NotificationCompat.Builder(context, CHANNEL_RECORDING)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(trackName)
        .setContentText("${NotificationText.hmm(System.currentTimeMillis() - startedAt)} · $fixLine")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setShowWhen(false)
        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setContentIntent(openApp)
        .addAction(
            NotificationCompat.Action.Builder(0, "Stop", stopIntent)
                .setAuthenticationRequired(true)
                .build(),
        )
        .build()
  }

  /** Tapping opens the app on the ended session. */
  fun postStopped(context: Context, trackName: String, sessionId: Long, durationMs: Long, points: Long) {
    // postRebootStopped and postAutoStopped, posted under other ids, have request codes of their
    // own. With FLAG_UPDATE_CURRENT, a new post rewrites the stopped_session extra only of the
    // PendingIntent whose notification it replaces, so each one still showing opens its session.
    val open =
        PendingIntent.getActivity(
            context,
            RC_OPEN_STOP,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_STOPPED_SESSION, sessionId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    val notification =
        NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(trackName)
            .setContentText(NotificationText.stopped(durationMs, points))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
    // ID_STOPPED is fixed, so a later stop replaces this notification instead of adding another.
    notify(context, ID_STOPPED, notification)
  }

  fun postForgotStop(context: Context, sign: ForgotStopRules.Sign, trackName: String?) {
    val why =
        when (sign) {
          ForgotStopRules.Sign.DRIVING -> "You seem to be driving."
          ForgotStopRules.Sign.INDOORS -> "No good GPS fix for 20 min; indoors?"
        }
    // The tap and the Open action use the same PendingIntent, so both do the same thing.
    val open = openApp(context)
    val notification =
        NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Still recording${trackName?.let { " $it" } ?: ""}?")
            .setContentText("$why Stop it if the shift is over.")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(open)
            .addAction(NotificationCompat.Action.Builder(0, "Open", open).build())
            .build()
    // DRIVING and INDOORS each have their own id, so both can show at once, and a repost replaces
    // only its own kind.
    notify(context, if (sign == ForgotStopRules.Sign.DRIVING) ID_FORGOT_DRIVING else ID_FORGOT_INDOORS, notification)
  }

  fun postRecordingLost(context: Context, trackName: String?) {
    val notification =
        NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Recording stopped")
            .setContentText("${trackName?.let { "$it: " } ?: ""}nothing is recording. Open the app to resume or end.")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
    notify(context, ID_RECORDING_LOST, notification)
  }

  /** A restart that ended recording; names the time recorded until. */
  fun postRebootStopped(context: Context, trackName: String?, sessionId: Long, endedAt: Long) {
    val notification =
        NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Recording stopped")
            .setContentText(
                "${trackName?.let { "$it: " } ?: ""}the phone restarted. Recorded until " +
                    "${DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(endedAt).atZone(ZoneId.systemDefault()))}.",
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    RC_OPEN_REBOOT_STOP,
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_STOPPED_SESSION, sessionId),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    // This uses the same id as postRecordingLost, so it replaces a lost-recording alert that is
    // still showing.
    notify(context, ID_RECORDING_LOST, notification)
  }

  /**
   * Request codes only have to differ between PendingIntents for the same target whose intents
   * differ only in extras; every RC_ value in this object is distinct.
   */
  private const val RC_OPEN_SETTINGS = 4

  private const val RC_OPEN_FALTKARTA = 5

  /**
   * Same request code and intent as the content intent in ongoing(), so both return the same
   * PendingIntent.
   */
  private fun openApp(context: Context) =
      PendingIntent.getActivity(
          context,
          RC_OPEN,
          Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

  /** A stop made by the automatic start and stop; tapping opens the ended session. */
  fun postAutoStopped(
      context: Context,
      trackName: String,
      sessionId: Long,
      durationMs: Long,
      points: Long,
  ) {
    val notification =
        NotificationCompat.Builder(context, CHANNEL_AUTO)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(trackName)
            .setContentText(NotificationText.autoStopped(durationMs, points))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    RC_OPEN_AUTO_STOP,
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_STOPPED_SESSION, sessionId),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    // ID_AUTO_STOPPED differs from ID_STOPPED and posts on CHANNEL_AUTO, so an automatic stop and
    // a manual stop can show side by side and be silenced separately.
    notify(context, ID_AUTO_STOPPED, notification)
  }

  fun postAutoProblem(context: Context, title: String, text: String) {
    val notification =
        NotificationCompat.Builder(context, CHANNEL_AUTO)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    RC_OPEN_SETTINGS,
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    notify(context, ID_AUTO_PROBLEM, notification)
  }

  /** Same channel and id every time, so a fresh post replaces the last. */
  fun postDryRun(context: Context, text: String) {
    notify(
        context,
        ID_AUTO_DRY_RUN,
        NotificationCompat.Builder(context, CHANNEL_AUTO)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Dry run")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build(),
    )
  }

  fun postAutoSaveFailed(context: Context, folderName: String?) {
    val notification =
        NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Couldn't save to ${folderName ?: "the folder"}")
            .setContentText("Choose the folder again in Settings.")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    RC_OPEN_SETTINGS,
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    notify(context, ID_AUTO_SAVE_FAILED, notification)
  }

  fun postSignInNeeded(context: Context) {
    val notification =
        NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Sign in again to sync with Fältkarta")
            .setContentText("Tracks wait on the phone until you sign in, in Settings.")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    RC_OPEN_FALTKARTA,
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_OPEN_FALTKARTA, true),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    notify(context, ID_SIGN_IN, notification)
  }

  /**
   * CHANNEL_AUTO is created in createChannels with the other two channels, even though it is
   * declared down here.
   */
  const val CHANNEL_AUTO = "auto"
  const val ID_AUTO_STOPPED = 6
  const val ID_AUTO_PROBLEM = 7
  const val ID_AUTO_DRY_RUN = 8
  const val ID_AUTO_SAVE_FAILED = 9
  const val ID_SIGN_IN = 10

  fun notify(context: Context, id: Int, n: Notification) {
    // The id alone decides replacement: posting again under an id that is showing updates that
    // notification in place.
    context.getSystemService(NotificationManager::class.java)!!.notify(id, n)
  }

  fun cancel(context: Context, id: Int) {
    // Cancelling an id that isn't showing does nothing.
    context.getSystemService(NotificationManager::class.java)!!.cancel(id)
  }

  /**
   * Returns the same PendingIntent as the Stop action in ongoing(), for callers outside this
   * object.
   */
  fun stopIntent(context: Context): PendingIntent =
      PendingIntent.getService(
          context,
          RC_STOP,
          Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_STOP),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

  /**
   * RC_OPEN serves both ongoing() and openApp(); their intents match, so they share one
   * PendingIntent.
   */
  private const val RC_OPEN = 1
  private const val RC_STOP = 2

  private const val RC_OPEN_STOP = 3
  private const val RC_OPEN_REBOOT_STOP = 6
  private const val RC_OPEN_AUTO_STOP = 7
}
