/*
 * Reads from the platform, on every check, which setup steps are done: the three runtime
 * permissions, the battery-optimisation exemption, the exemption from unused-app restrictions
 * and the location switch. Nothing is cached, so a check after the user returns from a system
 * screen sees the change.
 */
package se.seltalin.spar.record

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager

/**
 * Which [SetupStep]s are done at the time of one [check].
 */
data class SetupState(val done: Set<SetupStep>) {
    /** The steps not done, in [SetupStep] order. */
    val missing: List<SetupStep> get() = SetupStep.entries.filter { it !in done }

    /** The step onboarding shows next, or null when every step is done. */
    val firstMissing: SetupStep? get() = missing.firstOrNull()

    /** Every step is done. */
    val complete: Boolean get() = missing.isEmpty()

    /** What recording itself needs: precise location granted and location switched on. */
    val canRecord: Boolean get() = SetupStep.PRECISE_LOCATION in done && SetupStep.LOCATION_ON in done

    companion object {
        /** Reads the state of every step from the platform now. */
        fun check(context: Context): SetupState {
            fun granted(permission: String) =
                context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            val power = context.getSystemService(PowerManager::class.java)!!
            val location = context.getSystemService(LocationManager::class.java)!!
            val done = buildSet {
                if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) add(SetupStep.PRECISE_LOCATION)
                if (granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) add(SetupStep.BACKGROUND_LOCATION)
                // Before Android 13 notifications need no runtime permission, and the permission
                // check would always say denied.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    granted(Manifest.permission.POST_NOTIFICATIONS)
                ) {
                    add(SetupStep.NOTIFICATIONS)
                }
                if (power.isIgnoringBatteryOptimizations(context.packageName)) add(SetupStep.BATTERY)
                // True once the user turned off "Pause app activity if unused" for this app, the
                // same answer PackageManagerCompat.getUnusedAppRestrictionsStatus gives, but
                // synchronous.
                if (context.packageManager.isAutoRevokeWhitelisted) add(SetupStep.UNUSED_APP)
                if (location.isLocationEnabled) add(SetupStep.LOCATION_ON)
            }
            return SetupState(done)
        }
    }
}
