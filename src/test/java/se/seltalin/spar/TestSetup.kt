/*
 * What the tests share: the app under test and a phone whose setup is complete, as a user leaves
 * it after onboarding (permissions granted, battery and unused-app exemptions, location on).
 */
package se.seltalin.spar

import android.Manifest
import android.location.LocationManager
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

object TestSetup {
    val app: SparApp get() = ApplicationProvider.getApplicationContext()

    /** Grants and switches on everything SetupState checks. */
    fun completeSetup() {
        val app = app
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.packageManager).setAutoRevokeWhitelisted(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }
}
