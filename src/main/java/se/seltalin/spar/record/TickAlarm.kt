/*
 * Arms and cancels the one alarm that broadcasts to TickReceiver while a session is open. The
 * alarm is inexact and allowed while idle, so it needs no exact-alarm permission. Every arm uses
 * the same PendingIntent, so arming again replaces the alarm and its missed count.
 */
package se.seltalin.spar.record

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** The recorder's periodic tick. */
object TickAlarm {
    /**
     * One minute between ticks. The ongoing notification shows the elapsed time in whole minutes
     * and changes to "no fix since" after two minutes without a fix, and a lost recording is
     * alerted on the second tick without a service, so about two minutes after it went away.
     * The forgotten-stop check reads 21 minutes of fixes for its 20-minute window, one tick of
     * slack. The platform may deliver an inexact alarm later, more so while the phone dozes.
     */
    private const val INTERVAL_MS = 60_000L

    /**
     * Sets the tick [INTERVAL_MS] from now, replacing any armed one. [missed] is handed to the
     * next tick as the extra "missed".
     */
    fun arm(context: Context, missed: Int = 0) {
        context.getSystemService(AlarmManager::class.java)!!.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            pending(context, missed),
        )
    }

    /** Removes the armed tick, if any. */
    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)!!.cancel(pending(context, 0))
    }

    // Extras do not tell PendingIntents apart, so this is always the same one, and
    // FLAG_UPDATE_CURRENT writes the new count into it.
    private fun pending(context: Context, missed: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, TickReceiver::class.java).putExtra("missed", missed),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
