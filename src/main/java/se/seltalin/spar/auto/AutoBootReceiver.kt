/*
 * Handles only boot-completed and package-replaced broadcasts. It clears autoState's 7-track, logs
 * the event and asks AutoStart to resync.
 */
package se.seltalin.spar.auto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import se.seltalin.spar.container

/**
 * After a reboot or an app update: resets the stored 7-track and re-adds the fences.
 */
class AutoBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val app = context.applicationContext
        app.container.autoState.sevenTrack = -1L
        // Keeps only the text after the last dot of the action, e.g. BOOT_COMPLETED.
        AutoLog.add(app, "${intent.action?.substringAfterLast('.')}: re-adding fences")
        AutoStart.resync(app, true)
    }
}
