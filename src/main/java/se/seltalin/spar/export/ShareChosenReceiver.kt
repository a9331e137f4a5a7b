/*
 * Records which app the user picked in the share chooser. onReceive stores that app's label in a
 * static field, and take hands it over once.
 */
package se.seltalin.spar.export

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Callback target for the export-share chooser. The chosen component's
 * app label (or "the app" if it is missing or unknown) lands in [pending],
 * where [take] reads and clears it.
 */
class ShareChosenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val component = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        // A missing component and an unknown package both end up as "the app".
        pending = component?.let { label(context.packageManager, it.packageName) } ?: "the app"
    }

    companion object {
        /**
         * The field lives in the companion, so it is shared by every receiver instance, and
         * Volatile makes the write visible to the thread that calls take.
         */
        @Volatile var pending: String? = null

        /**
         * Returns the stored label and resets it to null, so a second call gives null.
         */
        fun take(): String? = pending.also { pending = null }

        private fun label(pm: PackageManager, pkg: String): String? = try {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
