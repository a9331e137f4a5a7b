/*
 * What the screen tests share: a phone whose setup is complete before MainActivity starts, the
 * texts on screen, the last haptic the screen played, and RecordingService run from the intents
 * the app sent, as the platform would run it.
 */
package se.seltalin.spar

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import se.seltalin.spar.record.RecordingService

/** Completes setup before the activity of a later rule starts, and ends the services it ran. */
class PhoneRule : ExternalResource() {
    private val services = mutableListOf<ServiceController<RecordingService>>()

    override fun before() = TestSetup.completeSetup()

    override fun after() { killService() }

    /** Delivers the next intent the app started RecordingService with, and returns it. */
    fun runNextService(rule: ComposeTestRule): Intent {
        rule.waitFor { shadowOf(TestSetup.app).peekNextStartedService() != null }
        return shadowOf(TestSetup.app).nextStartedService.also(::runService)
    }

    /**
     * Delivers [intent] to the running service, or to a new one; null is what the platform sends
     * when it restarts the sticky service.
     */
    fun runService(intent: Intent?) {
        val running = services.lastOrNull { RecordingService.current === it.get() }
        if (running != null) running.withIntent(intent).startCommand(0, 2)
        else services += Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Ends the running service as the platform would when it is killed. */
    fun killService() = services.removeAll { it.destroy(); true }
}

/** Every text on screen, dialogs included. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Waits until [check] holds, letting the main thread run between checks. */
fun ComposeTestRule.waitFor(check: () -> Boolean) = waitUntil(5_000) { waitForIdle(); check() }

/** Waits until [text] is on screen. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** The haptic constant a view under [view] played last, -1 for none. */
fun lastHaptic(view: View): Int {
    val own = shadowOf(view).lastHapticFeedbackPerformed()
    if (own != -1 || view !is ViewGroup) return own
    return (0 until view.childCount).map { lastHaptic(view.getChildAt(it)) }.firstOrNull { it != -1 } ?: -1
}
