/*
 * Where home is: the 03:00 alarm's night samples, from which home is learned and auto-save
 * scheduled, and "Home is here" in Settings, which takes the position of the moment.
 */
package se.seltalin.spar.auto

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import se.seltalin.spar.MainActivity
import se.seltalin.spar.TestSetup
import se.seltalin.spar.TestSetup.app
import se.seltalin.spar.auto.Phone.fix
import se.seltalin.spar.auto.Phone.log
import se.seltalin.spar.auto.Phone.onIo
import se.seltalin.spar.auto.Phone.waitUntil
import se.seltalin.spar.container

/**
 * Checks how home is found. Firing the night alarm takes one sample from the latest fix. Samples
 * at one place make the learned home and schedule the auto-save job. The Settings action takes the
 * current fix, or shows a notice when there is none. Each test completes setup itself, and
 * tearDown lets pending fence syncs finish.
 */
@RunWith(AndroidJUnit4::class)
class NightSampleTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val state get() = app.container.autoState

    @After fun tearDown() = Phone.settle()

    /** Fires the 03:00 alarm and waits for its sample to be logged. */
    private fun night(): String {
        // Counting first lets the wait see this alarm's line, not one left by an earlier sample.
        val seen = log().count { "night:" in it }
        Phone.fireAlarm(AutoReceiver.ACTION_NIGHT)
        waitUntil("night sample") { log().count { "night:" in it } > seen }
        return log().last { "night:" in it }
    }

    @Test
    fun nightsAtOnePlaceLearnHomeAndScheduleTheAutoSave() {
        TestSetup.completeSetup()
        Phone.track("Work", 59.35, 18.07, 1_000)
        app.container.settings.setGpxFolder("content://folder/tree/root", "Folder")
        app.container.settings.setAutoSave(true)
        // The sync arms the night alarm that night() fires; without that alarm, night() fails.
        onIo { AutoStart.sync(app) }
        // A fix of 500 m is no sample.
        fix(HOME_LAT, HOME_LON, accuracy = 500f)
        assertTrue(night().endsWith("night: no position"))
        // The refused fix leaves no night sample stored.
        assertEquals(0, state.nights().size)
        repeat(3) {
            // The samples lie at HOME_LAT, HOME_LAT + 0.0002 and HOME_LAT + 0.0004, each with 30 m
            // accuracy.
            fix(HOME_LAT + it * 0.0002, HOME_LON, accuracy = 30f)
            night()
        }
        val home = state.home.value.home!!
        // The learned latitude is the middle sample's, HOME_LAT + 0.0002, which is both the mean
        // and the median of the three samples.
        assertEquals(HOME_LAT + 0.0002, home.lat, 1e-9)
        assertNotNull(Phone.alarm(AutoReceiver.ACTION_NIGHT))
        // Once home is known, the auto-save job with id 40 is scheduled.
        waitUntil("auto-save job") { Phone.pendingJob(40) }
    }

    @Test
    fun homeIsHereTakesThePositionOrSaysThereIsNone() {
        TestSetup.completeSetup()
        // EXTRA_OPEN_SETTINGS opens the app straight on Settings.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true))
        compose.onNodeWithText("Home").performScrollTo().performClick()
        compose.onNodeWithText("Home is here").performClick()
        // No fix now and none before.
        Phone.pass(31)
        waitUntil("notice") { compose.onAllNodesWithText("No position yet. Try again outdoors.").fetchSemanticsNodes().isNotEmpty() }
        // A fresh fix with 8 m accuracy; the action is opened and tapped again to take it.
        fix(HOME_LAT, HOME_LON, accuracy = 8f)
        compose.onNodeWithText("Home").performScrollTo().performClick()
        compose.onNodeWithText("Home is here").performClick()
        waitUntil("home") { state.home.value.home != null }
        assertEquals(AutoRules.LatLon(HOME_LAT, HOME_LON), state.home.value.home)
        // A home set this way is marked manual.
        assertTrue(state.home.value.manual)
    }

    companion object {
        const val HOME_LAT = 59.3001
        const val HOME_LON = 18.0001
    }
}
