/*
 * Setup and settings from MainActivity: a missing setup step granted from onboarding, the settings
 * switches and the fix interval kept across a restart of the activity, and the account screen.
 */
package se.seltalin.spar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts on a phone whose setup PhoneRule completed before the order-1 rule launched
 * MainActivity, so the activity opens past onboarding unless a test takes something back and
 * recreates it.
 */
@RunWith(AndroidJUnit4::class)
class SetupAndSettingsTest {
    @get:Rule(order = 0) val phone = PhoneRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = TestSetup.app

    @Test
    fun onboardingAsksForTheMissingStepAndLeavesOnceGranted() {
        val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
        // Denying the permission alone changes nothing on screen; the recreate starts the activity
        // again under the denial, and onboarding then shows only that step.
        shadowOf(app).denyPermissions(background)
        rule.activityRule.scenario.recreate()
        rule.waitForText("Keep recording with the screen off")
        rule.onNodeWithText("Allow all the time").performClick()
        // Robolectric keeps the last permission request the activity made, so the test can check
        // that only background location was asked for.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(background), asked.requestedPermissions.toList())
        // The grant is set on the app before the result reaches the activity, as the system dialog
        // would leave it, and the result is then handed over by hand with the request's own code.
        shadowOf(app).grantPermissions(background)
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        rule.waitForText("New track")
    }

    @Test
    fun settingsSwitchesAndIntervalAreKept() {
        rule.waitForText("Settings")
        rule.onNodeWithText("Settings").performClick()
        rule.waitForText("Fix interval")
        rule.onNodeWithText("Fix interval").performClick()
        // Picks 5 s among the interval choices; each switch row below is clicked once.
        rule.onNodeWithText("5 s").performClick()
        for (row in listOf("Forgot-to-stop reminders", "Fused location instead of raw GPS", "Auto-start dry run")) {
            rule.onNodeWithText(row).performScrollTo().performClick()
        }
        val values = app.container.settings.values.value
        // With each click flipping its switch, this reads reminders off and fused and dry run on,
        // which holds when they start on, off and off.
        assertEquals(listOf(5, false, true, true), listOf(values.fixIntervalS, values.reminders, values.fused, values.autoDryRun))
        // The recreate makes the screen read its values back from the settings store, so the
        // checks below see what was kept, not what the old activity held.
        rule.activityRule.scenario.recreate()
        rule.waitForText("5 s")
        rule.onNodeWithText("Forgot-to-stop reminders").assertIsOff()
        // The lower rows can lie below the fold, so they are scrolled into view before being
        // asserted.
        rule.onNodeWithText("Fused location instead of raw GPS").performScrollTo().assertIsOn()
        rule.onNodeWithText("Auto-start dry run").performScrollTo().assertIsOn()
    }

    @Test
    fun accountScreenSignsOut() {
        // The stored account and the recordOk call below are set before Settings opens, so the
        // account screen comes up in its signed-in state.
        app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit()
            .putString("refresh_token", "r1").putString("name", "Ann Berg").commit()
        app.container.idAuth.recordOk(System.currentTimeMillis())
        rule.waitForText("Settings")
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Fältkarta").performScrollTo().performClick()
        rule.waitForText("Signed in as Ann Berg")
        rule.onNodeWithText("Sign out").performClick()
        rule.waitForText("Not signed in")
        // Signing out must clear idAuth's signed-in state, not only the text on screen.
        assertEquals(false, app.container.idAuth.signedIn)
    }
}
